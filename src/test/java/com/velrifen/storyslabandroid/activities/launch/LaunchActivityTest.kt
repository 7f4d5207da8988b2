/*
 * Runs the OIDC sign-in through LaunchActivity against the identity provider and CMS that StandIns
 * starts, with BrowserStep completing or cancelling the browser step. The tests check the stored
 * user and tokens, a relaunch with a valid or an expired token, which screen a later start opens,
 * a cancelled sign-in, and the foreground check done by AuthLifecycleObserver. signIn() is the
 * shared first step. awaitScreen polls the activity's started intents for the expected screen
 * class.
 */
package com.velrifen.storyslabandroid.activities.launch

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.velrifen.helper.Activities.VelriFenBaseActivity
import com.velrifen.helper.auth.AuthLifecycleObserver
import com.velrifen.helper.dbagents.ApplicationAuthProviderOidcDAO
import com.velrifen.helper.models.ApplicationAuthProviderOIDC
import com.velrifen.helper.models.User
import com.velrifen.helper.utilities.AppStorageAgent
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.JWTUtils
import com.velrifen.storyslabandroid.R
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import com.velrifen.storyslabandroid.activities.update.UpdateActivity
import com.velrifen.testsupport.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    private lateinit var standIns: StandIns
    /**
     * Read again on each use.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        standIns = StandIns.start(withIdp = true)
        BrowserStep.install()
    }

    @After
    fun tearDown() {
        // Clears the stored auth provider before StandIns stops.
        ApplicationAuthProviderOIDC.clearCurrentAuth()
        standIns.stop()
    }

    private fun launch(): Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

    // takes each started intent: an earlier sign-in's screen must not count
    private fun awaitScreen(activity: Activity, screen: Class<out Activity> = UpdateActivity::class.java) = StandIns.waitFor {
        // Each poll takes the next started intent off the queue, so an intent that does not match
        // is dropped.
        shadowOf(activity).nextStartedActivity?.component?.className == screen.name
    }

    /**
     * Launches, completes the browser step and waits for UpdateActivity, the screen a first
     * sign-in leads to.
     */
    private fun signIn() = launch().also { BrowserStep.complete(it); awaitScreen(it) }

    @Test
    fun firstSignInStoresTheUserAndItsTokens() {
        val activity = signIn()

        val user = User.getLiveUser()
        assertEquals("7", user.id)
        // The email claim is read from the stored token's payload.
        assertEquals("reader@example.com", JWTUtils.getPayload(user.authProviderOidcToken)["email"].asString)
        assertTrue(user.authProviderOidcRefreshToken.isNotEmpty())
        // The provider saved for the user points at the identity provider's token endpoint.
        assertEquals(standIns.idp!!.url + "token",
            ApplicationAuthProviderOidcDAO().getProvider(user.authProviderOidcID).tokenEndpoint)
        // No sign-in flow stays pending once it has finished.
        assertNull(ApplicationAuthProviderOIDC.getAuthInProgress())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reloginWithAValidTokenPostsItToTheCms() {
        signIn()
        val token = User.getLiveUser().authProviderOidcToken
        // Clears the request log so that only the relaunch's requests remain.
        standIns.cms.received.clear()

        awaitScreen(launch())

        // The relaunch sends the stored token in the body of a login request.
        assertTrue(standIns.cms.received.any { (route, body) -> route == "login" && token in body })
        assertEquals(token, User.getLiveUser().authProviderOidcToken)
    }

    @Test
    fun reloginWithAnExpiredTokenExchangesTheRefreshToken() {
        signIn()
        val before = User.getLiveUser()
        // Claims whose expiry is 60 s in the past.
        val claims = JsonObject().apply {
            addProperty("email", before.email)
            addProperty("exp", System.currentTimeMillis() / 1000 - 60)
        }
        // Builds a three-part token from base64url text without padding: an empty header, these
        // claims and a placeholder signature. It is stored as the live user's token so the next
        // launch finds it expired.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        before.authProviderOidcToken = encoder.encodeToString("{}".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + ".x"
        User.storeAsLiveUser(before)

        awaitScreen(launch())

        val after = User.getLiveUser()
        // The new token expires in the future, and the refresh token has been replaced.
        assertTrue(JWTUtils.getPayload(after.authProviderOidcToken)["exp"].asLong > System.currentTimeMillis() / 1000)
        assertNotEquals(before.authProviderOidcRefreshToken, after.authProviderOidcRefreshToken)
    }

    @Test
    fun laterStartOpensHomeUnlessThereIsContentToDownload() {
        signIn()
        HelperUtil.setFreshInstallationCompleted()
        // Content is current, so the launch opens HomeActivity.
        HelperUtil.setLastUpdatedToken(System.currentTimeMillis() / 1000) // as a download finished now leaves it
        awaitScreen(launch(), HomeActivity::class.java)

        // An older token means the CMS has newer content, so the launch goes to UpdateActivity.
        HelperUtil.setLastUpdatedToken(1767229200) // before the CMS's "Field Photo" changed
        awaitScreen(launch())

        // offline, the content on the device is shown
        AppStorageAgent.setSharedStoreString(HelperUtil.KEY_CMS_ENDPOINT, "http://127.0.0.1:1/", app)
        awaitScreen(launch(), HomeActivity::class.java)
    }

    @Test
    fun cancelledBrowserStepReportsFailureAndClearsTheFlow() {
        val activity = launch()
        // cancel closes the browser step without loading the authorization page.
        BrowserStep.complete(activity, cancel = true)

        val message = activity.findViewById<TextView>(R.id.launch_message)
        // Polls until the failure text appears.
        StandIns.waitFor { message.text.toString() == "Authentication failed" }
        assertNull(ApplicationAuthProviderOIDC.getAuthInProgress())
        assertFalse(User.currentUserExists())

        // Tapping sign-in again starts a new browser step for result.
        activity.findViewById<View>(R.id.launch_sign_in).performClick()
        StandIns.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    @Test
    fun foregroundCheckSignsOutADeactivatedAccountAndDoesNothingOffline() {
        signIn()
        // The CMS now reports user 7 as deactivated.
        standIns.cms.deactivate("7")
        // The theme is set before setup so the base activity's views can inflate.
        val screen = Robolectric.buildActivity(VelriFenBaseActivity::class.java)
            .also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo

        // With no active network, the foreground check leaves the screen and the user in place.
        // The sleep and the looper idle give any work it started time to finish before the
        // asserts.
        shadowOf(manager).setActiveNetworkInfo(null)
        AuthLifecycleObserver(app).onEnterForeground()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        assertTrue(User.currentUserExists())

        // With the network restored, the same check finishes the screen and removes the user.
        shadowOf(manager).setActiveNetworkInfo(network)
        AuthLifecycleObserver(app).onEnterForeground()
        StandIns.waitFor { screen.isFinishing }
        assertFalse(User.currentUserExists())
        // The intent the finished screen started opens LaunchActivity, which shows the
        // deactivated-account message.
        val signInAgain = Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.auth_account_deactivated),
            signInAgain.findViewById<TextView>(R.id.launch_message).text.toString())
    }
}
