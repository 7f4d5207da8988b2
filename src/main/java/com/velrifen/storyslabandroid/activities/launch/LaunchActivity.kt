/*
 * Acts as the AuthenticationResponseHandler that providers call back, so sign-in results arrive in
 * onSuccess, onFailure or onError. Every path ends either in openNextScreen, which starts the next
 * screen and finishes this one, or in onFailure, which shows a reason and the sign-in button for a
 * retry. The browser flow returns through onActivityResult and is handed to the provider whose
 * authorization is in progress.
 */
package com.velrifen.storyslabandroid.activities.launch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.velrifen.helper.auth.AuthFailedHandler
import com.velrifen.helper.dbagents.ApplicationAuthProviderOidcDAO
import com.velrifen.helper.models.ApplicationAuthProviderOIDC
import com.velrifen.helper.models.User
import com.velrifen.helper.sync.sync.SyncProvider
import com.velrifen.helper.utilities.AuthenticationResponseHandler
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.SSHttpHelper
import com.velrifen.storyslabandroid.R
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import com.velrifen.storyslabandroid.activities.update.UpdateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthorizationResponse

/**
 * The app's start. A stored user is signed in again through their provider (relogin); with no user
 * the provider comes from the CMS and its browser flow runs. Then the update screen opens when there
 * is content to download, else the home screen.
 */
class LaunchActivity : AppCompatActivity(), AuthenticationResponseHandler {

    private lateinit var message: TextView
    private lateinit var signInButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        message = findViewById(R.id.launch_message)
        signInButton = findViewById(R.id.launch_sign_in)
        signInButton.setOnClickListener { signInWithBrowser() }

        // AuthFailedHandler sends the user here with a reason when authentication fails elsewhere.
        val reason = intent.getStringExtra(AuthFailedHandler.EXTRA_MESSAGE)
        // Order matters: a passed-in reason wins and starts no sign-in; a restored instance does
        // nothing, so a recreation mid-sign-in does not start a second flow.
        when {
            reason != null -> onFailure(reason)
            savedInstanceState != null -> return
            User.currentUserExists() -> relogin()
            else -> signInWithBrowser()
        }
    }

    private fun relogin() {
        showProgress()
        val provider = ApplicationAuthProviderOidcDAO().getProvider(User.getLiveUser().authProviderOidcID)
        // No stored provider for the user's provider id: relogin is skipped and the stored user
        // goes straight on to the CMS check.
        if (provider == null) openNextScreen(checkCms = true) else provider.relogin(this, this)
    }

    private fun signInWithBrowser() {
        showProgress()
        lifecycleScope.launch {
            // Every provider in the response is written to the database, but only the first is
            // used.
            val stored = try {
                SSHttpHelper.getInstance().retrofitService.getAuthProviders()
                    .getAsJsonObject("data").getAsJsonArray("auth_providers")
                    .map { Gson().fromJson(it, ApplicationAuthProviderOIDC::class.java) }
                    .onEach { it.writeToDataBase(this@LaunchActivity) }
                    .firstOrNull()
            } catch (e: Exception) {
                null
            }
            // Read back from the database by id, so the flow uses the stored copy rather than the
            // parsed object.
            val provider = stored?.let { ApplicationAuthProviderOidcDAO().getProvider(it.id) }
            if (provider == null) onFailure(getString(R.string.launch_no_provider))
            else provider.login(this@LaunchActivity, null, this@LaunchActivity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left alone.
        if (requestCode != ApplicationAuthProviderOIDC.RC_OIDC_AUTH) return
        val provider = ApplicationAuthProviderOIDC.getAuthInProgress()
        if (provider == null) onFailure(getString(R.string.launch_sign_in_failed))
        else provider.FetchIDTokenWithAuthResponse(data?.let { AuthorizationResponse.fromIntent(it) })
    }

    override fun onSuccess(user: User) {
        // Stored before navigating, so the next screen finds a current user.
        User.storeAsLiveUser(user)
        openNextScreen(checkCms = true)
    }

    override fun onFailure(reason: String) {
        message.text = reason
        signInButton.visibility = View.VISIBLE
    }

    override fun onError(error: Throwable) {
        // offline with a stored user: go on with what is on the device
        if (User.currentUserExists()) openNextScreen(checkCms = false)
        else onFailure(error.message ?: getString(R.string.launch_sign_in_failed))
    }

    private fun showProgress() {
        message.setText(R.string.launch_signing_in)
        signInButton.visibility = View.GONE
    }

    /**
     * The update screen on a fresh installation or, with checkCms, when the CMS has files newer
     * than the last download (a failed check counts as none); else the home screen.
     */
    private fun openNextScreen(checkCms: Boolean) = lifecycleScope.launch {
        // Without checkCms only a fresh installation leads to the update screen; with it, only the
        // CMS answer counts, and any exception there becomes false, so the home screen opens.
        val download = if (!checkCms) HelperUtil.isFreshInstallation()
            else withContext(Dispatchers.IO) { runCatching { SyncProvider.hasContentToDownload() }.getOrDefault(false) }
        val screen = if (download) UpdateActivity::class.java else HomeActivity::class.java
        startActivity(Intent(this@LaunchActivity, screen))
        // Finishing keeps Back on the next screen from coming back here.
        finish()
    }
}
