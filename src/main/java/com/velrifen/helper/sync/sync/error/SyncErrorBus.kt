package com.velrifen.helper.sync.sync.error

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Tells screens whether the last sync failed. Published from worker threads, so values are posted.
 */
object SyncErrorBus {

    data class SyncError(val lastSyncErrored: Boolean, val error: Throwable? = null)

    private val errors = MutableLiveData(SyncError(false))

    fun publishNewError(t: Throwable) = errors.postValue(SyncError(true, t))

    fun publishClearError() = errors.postValue(SyncError(false))

    fun observeErrors(): LiveData<SyncError> = errors
}
