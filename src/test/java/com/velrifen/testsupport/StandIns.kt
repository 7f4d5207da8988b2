package com.velrifen.testsupport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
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
import org.robolectric.shadows.ShadowNetworkCapabilities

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

        /**
         * A new WorkManager on this test's application (it is process-wide otherwise), on a validated
         * network: Robolectric's is not validated, so work needing CONNECTED would never run.
         */
        fun resetWorkManager(context: Context = ApplicationProvider.getApplicationContext()) {
            val network = context.getSystemService(ConnectivityManager::class.java)
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            val config = (context.applicationContext as Configuration.Provider).workManagerConfiguration
            WorkManagerImpl.setDelegate(WorkManagerImpl(context, config))
        }

        /** Drops FileProvider's process-wide roots, made from an earlier test's (temporary) storage. */
        fun freshFileProvider() =
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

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
