package com.velrifen.storyslabandroid.activities.launch

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.velrifen.testsupport.StandIns
import net.openid.appauth.AuthorizationManagementActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The device's browser in the OIDC sign-in, for tests and the start runner: AppAuth's management
 * activity runs on the intent the app started, the "browser" loads the authorization URL (the
 * identity-provider stand-in signs its person in and redirects), and the redirect goes through the
 * manifest's redirect receiver back to the app as the RC_OIDC_AUTH result.
 */
object BrowserStep {

    private const val BROWSER = "org.standin.browser"

    /** A browser app for AppAuth's BrowserSelector to find. */
    fun install() {
        val pm = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().packageManager)
        val browser = ComponentName(BROWSER, "$BROWSER.Browser")
        pm.installPackage(PackageInfo().apply {
            packageName = BROWSER
            versionName = "1"
            applicationInfo = ApplicationInfo().apply { packageName = BROWSER }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
        })
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** Completes (or, with cancel, closes) the browser step the activity started. */
    fun complete(activity: Activity, cancel: Boolean = false) {
        StandIns.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null } // the CMS lists the provider first
        val started = shadowOf(activity).nextStartedActivityForResult
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started.intent).setup()
        val page = shadowOf(management.get()).nextStartedActivity.data!!
        management.pause()
        if (!cancel) {
            val connection = URL(page.toString()).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            val receiver = activity.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val receiverActivity = Robolectric.buildActivity(Class.forName(receiver) as Class<Activity>, redirect).create().get()
            management.newIntent(shadowOf(receiverActivity).nextStartedActivity)
        }
        management.resume()
        val result = shadowOf(management.get())
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
    }
}
