package com.velrifen.helper.sync.sync.utils

import android.content.Context
import com.velrifen.helper.utilities.AppStorageAgent
import java.util.Date

object SyncUtils {

    private const val KEY_LAST_SYNC = "last_sync_completed"

    fun storeSyncCompleted(context: Context) {
        AppStorageAgent.getSharedPreference(context).edit().putLong(KEY_LAST_SYNC, Date().time).apply()
    }

    /**
     * The time of the last finished sync; the epoch when none has finished.
     */
    fun getLastSyncDate(context: Context): Date =
            Date(AppStorageAgent.getSharedPreference(context).getLong(KEY_LAST_SYNC, 0))
}
