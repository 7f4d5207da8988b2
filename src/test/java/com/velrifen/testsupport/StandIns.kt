package com.velrifen.testsupport

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velrifen.helper.models.User
import com.velrifen.helper.utilities.AppStorageAgent
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.stubs.cms.CmsStandIn
import com.velrifen.stubs.idp.IdentityProviderStandIn
import com.velrifen.stubs.s3.S3StandIn
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Shadows.shadowOf

/**
 * Test support: the CMS and S3 stand-ins (and the identity provider when asked) on free ports,
 * S3 seeded from the CMS data, the app's endpoint settings pointed at them.
 */
class StandIns private constructor(val cms: CmsStandIn, val s3: S3StandIn, val idp: IdentityProviderStandIn?) {

    /** Stores the CMS data's user [id] (a bare user with that id if the CMS has none) as the live user. */
    fun signIn(id: String = "7") {
        val user = CmsStandIn.loadData()["users"].asJsonArray.map { it.asJsonObject }
                .firstOrNull { it["id"].asString == id } ?: JsonObject().apply { addProperty("id", id) }
        User.storeAsLiveUser(Gson().fromJson(user, User::class.java))
    }

    fun stop() {
        cms.stop()
        s3.stop()
        idp?.stop()
    }

    companion object {
        fun start(context: Context = ApplicationProvider.getApplicationContext(), withIdp: Boolean = false): StandIns {
            val idp = if (withIdp) IdentityProviderStandIn().start() else null
            idp?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it.clientSslContext.socketFactory) }
            val s3 = S3StandIn().start()
            val cms = CmsStandIn(idp?.url ?: "https://idp.invalid/").start().also { it.seed(s3) }
            AppStorageAgent.setSharedStoreString(HelperUtil.KEY_CMS_ENDPOINT, cms.url, context)
            AppStorageAgent.setSharedStoreString(HelperUtil.KEY_S3_ENDPOINT, s3.url, context)
            return StandIns(cms, s3, idp)
        }

        /** A new WorkManager on this test's application (WorkManager is process-wide otherwise). */
        fun resetWorkManager(context: Context = ApplicationProvider.getApplicationContext()) {
            val config = (context.applicationContext as Configuration.Provider).workManagerConfiguration
            WorkManagerImpl.setDelegate(WorkManagerImpl(context, config))
        }

        /** Runs the main looper, where the app's callbacks arrive, until done() or the timeout. */
        fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
