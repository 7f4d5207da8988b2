/*
 * Runs a single sync through SyncProvider and reports each progress callback to WorkManager as
 * Data. On a fresh installation it also runs as a foreground worker and mirrors progress into
 * notifications through updateNotification. Errors are logged, sent to SyncErrorBus and turned
 * into a successful Result, so WorkManager never retries or fails the work. The companion object
 * holds the Data keys that VelriFenSyncHelper reads and the shared syncState field.
 */
package com.velrifen.helper.sync

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.velrifen.helper.sync.notification.SyncNotificationManager
import com.velrifen.helper.sync.sync.VelriFenSyncState
import com.velrifen.helper.sync.sync.SyncProvider
import com.velrifen.helper.sync.sync.error.SyncErrorBus
import com.velrifen.helper.utilities.HelperUtil
import io.reactivex.Single
import timber.log.Timber

/**
 * Runs one sync, publishing each callback as WorkManager progress under the keys read by
 * VelriFenSyncHelper.
 */
@Suppress("TooManyFunctions")
class VelriFenSyncWorker(
    private val context: Context,
    params: WorkerParameters
) : RxWorker(context,
        params) {

    private val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val syncNotifications = SyncNotificationManager(context)

    override fun createWork(): Single<Result> {
        // Run as a foreground worker with notifications on a fresh installation
        val isFreshInstallation = HelperUtil.isFreshInstallation()
        if (isFreshInstallation) {
                try {
                    // A failure to promote to foreground is only printed, and the sync carries on
                    // as ordinary background work.
                    setForegroundAsync(createForegroundInfo())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
        // Clears any error notification left by an earlier run before the new attempt starts.
        syncNotifications.removeErrorNotification()
        return SyncProvider.getVelriFenSync().startSync { state, isInstallComplete, completedDownloads, totalDownloads, eta, progress ->
            if (isFreshInstallation) {
                updateNotification(state, progress)
            }
            // Null progress is stored as 0f and null eta as NO_ETA_AVAILABLE, because Data cannot
            // hold null primitives.
            val data = Data.Builder()
                    .putString(KEY_WORKER_STATE_ENUM, state.name)
                    .putFloat(KEY_WORKER_PROGRESS_PERCENTAGE, progress ?: 0f)
                    .putLong(KEY_WORKER_DL_ESTIMATION, eta ?: NO_ETA_AVAILABLE)
                    .putBoolean(INSTALL_COMPLETED, isInstallComplete)
                    .putInt(KEY_COMPLETED_DOWNLOADS, completedDownloads)
                    .putInt(KEY_TOTAL_DOWNLOADS, totalDownloads).build()
            setProgressAsync(data)
        }.doOnError {
            Timber.e(it, "Error with sync")
            if (isFreshInstallation) {
                syncNotifications.createErrorNotification()
            }
            SyncErrorBus.publishNewError(it)
        }.onErrorReturn {
            // Errors are reported through the bus instead, so the work always ends as success.
            Result.success()
        }.doOnSuccess {
            // Runs after onErrorReturn, so the sync notification is removed on both normal
            // completion and error.
            syncNotifications.removeSyncNotification()
            Timber.tag("SLAB_SYNC").d("Worker sync done")
        }
    }

    /**
     * Writes the shared companion syncState first; progress is a fraction, so 0.42 shows as 42 of
     * 100, and null shows 0.
     */
    internal fun updateNotification(state: VelriFenSyncState, progress: Float?) {
        syncState = state
        val (notifId, notification) = when (state) {
            VelriFenSyncState.DOWNLOADING -> UPDATE_NOTIFICATION_ID to
                    syncNotifications.createNotification().setProgress(100, (progress?.times(100))?.toInt() ?: 0, false)
            // Completion is posted under its own ID, so this call does not replace the progress
            // notification's content.
            VelriFenSyncState.COMPLETED -> UPDATE_COMPLETE_ID to syncNotifications.createCompleteNotification()
            // SYNC and SEARCH_SYNC show an indeterminate bar, since they report no fraction.
            VelriFenSyncState.SYNC -> UPDATE_NOTIFICATION_ID to syncNotifications.createNotification().setProgress(100, 0, true)
            VelriFenSyncState.SEARCH_SYNC -> UPDATE_NOTIFICATION_ID to syncNotifications.createSearchSyncingNotification().setProgress(
                100, 0, true)
            else -> UPDATE_NOTIFICATION_ID to syncNotifications.createNotification()
        }
        notificationManager.notify(notifId, notification.build())
    }

    private fun createForegroundInfo(): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so the channel is created only there.
            syncNotifications.createChannel()
        }
        // Uses the same ID as the progress updates, so each later updateNotification replaces the
        // foreground notification's content.
        return ForegroundInfo(UPDATE_NOTIFICATION_ID, syncNotifications.createNotification().build())
    }

    companion object {
        const val KEY_WORKER_STATE_ENUM = "key_worker_state_enum"

        const val KEY_COMPLETED_DOWNLOADS = "key_completed_downloads"

        const val KEY_TOTAL_DOWNLOADS = "key_total_downloads"

        const val UPDATE_NOTIFICATION_ID = 141233

        const val UPDATE_COMPLETE_ID = 45132

        const val KEY_WORKER_PROGRESS_PERCENTAGE = "key_worker_progress_percentage"

        const val KEY_WORKER_DL_ESTIMATION = "key_worker_eta"

        const val INSTALL_COMPLETED = "key_install_completed"

        /**
         * Sentinel stored when no estimate exists; VelriFenSyncHelper turns it back into null.
         */
        const val NO_ETA_AVAILABLE = -1L

        /**
         * Global mutable state shared by every worker instance; within this class it changes only
         * in updateNotification, which createWork calls only on a fresh installation.
         */
        var syncState: VelriFenSyncState = VelriFenSyncState.IDLE
    }
}
