/*
 * Each time the app comes to the foreground, it checks connectivity and, if online, runs an
 * authentication request in a background coroutine. A successful reply whose message contains
 * "deactivated" is posted to AuthFailedBus as a deactivation. A failed reply with an error body is
 * posted as a failed request.
 */
package com.velrifen.helper.auth

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AuthLifecycleObserver(private val application: Application) : LifecycleObserver {

    companion object {
        private const val KEY_MESSAGE = "message"
        private const val MESSAGE_DEACTIVATED = "deactivated"
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        // GlobalScope ties the request to no lifecycle, so it is not cancelled when the app leaves
        // the foreground.
        GlobalScope.launch {
            if (isNetworkAvailable()) {
                // A null result from authenticateUser skips both checks.
                SimpleAuthHelper.authenticateUser()?.let {
                    if (it.isSuccessful) {
                        it.body()?.get(KEY_MESSAGE)?.asString?.let { message ->
                            if (message.contains(MESSAGE_DEACTIVATED)) {
                                AuthFailedBus.postAuthFailed(AuthFailedBus.FailureReason.DEACTIVATION)
                            }
                        }
                    }
                    // Only failures whose error body reads as a non-null string are reported.
                    if (!it.isSuccessful && it.errorBody()?.string() != null) {
                        AuthFailedBus.postAuthFailed(AuthFailedBus.FailureReason.FAILED_REQUEST)
                    }
                }
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // With no active network this returns false, so no request is made.
        return netInfo?.isConnected ?: false
    }
}
