package com.velrifen.helper.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Carries a failed foreground auth check to the screens (AuthFailedHandler).
 */
object AuthFailedBus {

    enum class FailureReason { DEACTIVATION, FAILED_REQUEST }

    /** One failed check: a new object each time, so a screen can tell it from one it has seen. */
    class AuthFailure(val reason: FailureReason)

    private val failures = MutableLiveData<AuthFailure>()

    fun postAuthFailed(reason: FailureReason) = failures.postValue(AuthFailure(reason))

    fun observeAuthFailures(): LiveData<AuthFailure> = failures
}
