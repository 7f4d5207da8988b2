package com.velrifen.helper.auth

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velrifen.helper.R
import com.velrifen.helper.models.User

/**
 * Reacts to AuthFailedBus once the activity is in front: a deactivated account is signed out and
 * sent back to the app's sign-in (its launcher) with the reason; a failed check is only reported.
 */
object AuthFailedHandler {

    const val EXTRA_MESSAGE = "auth_failed_message"

    fun observe(activity: AppCompatActivity) {
        // a failure from before this screen was made is not for it
        val earlier = AuthFailedBus.observeAuthFailures().value
        AuthFailedBus.observeAuthFailures().observe(activity) { failure ->
            if (failure === earlier) return@observe
            when (failure.reason) {
                AuthFailedBus.FailureReason.DEACTIVATION -> {
                    User.eraseLiveUser()
                    activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        activity.startActivity(it.putExtra(EXTRA_MESSAGE, activity.getString(R.string.auth_account_deactivated)))
                    }
                    activity.finish()
                }
                AuthFailedBus.FailureReason.FAILED_REQUEST ->
                    Toast.makeText(activity, R.string.auth_check_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
