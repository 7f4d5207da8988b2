/*
 * Starts the background data sync and turns its progress into observable updates for the UI.
 * scheduleSingleSync queues one network-bound run of VelriFenSyncWorker under a fixed unique name.
 * listenForDownloadUpdates watches that same name and passes each WorkInfo list through
 * mapWorkInfo. mapWorkInfo reads the progress keys the worker publishes and builds a SyncUpdate
 * from them. The unique name is the only link between scheduling and listening, so both must use
 * UNIQUE_WORK_ID.
 */
package com.velrifen.helper.sync

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velrifen.helper.sync.sync.VelriFenSyncState

object VelriFenSyncHelper {

    private const val UNIQUE_WORK_ID = "velrifen_data_sync"

    /**
     * Snapshot of one progress emission; fields other than state keep their zero or false defaults
     * when no active work is found.
     */
    data class SyncUpdate(
        val state: VelriFenSyncState,
        val completedDownloads: Int = 0,
        val totalDownloads: Int = 0,
        val progress: Float = 0f,
        val eta: Long? = null,
        val isInstallComplete: Boolean = false,
        val isCompleted: Boolean = false
    )

    /**
     * KEEP means a call made while a run under this name is still enqueued or running adds
     * nothing, so repeated calls never stack syncs.
     */
    fun scheduleSingleSync(context: Context) {
        val workRequirement = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val syncWorkRequest = OneTimeWorkRequest.Builder(VelriFenSyncWorker::class.java)
                .setConstraints(workRequirement)
                .build()

        WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK_ID, ExistingWorkPolicy.KEEP, syncWorkRequest)
    }

    /**
     * Passing true drops the very first emission only if it reports completion; later emissions
     * always pass through.
     */
    fun listenForDownloadUpdates(activity: Context, ignoreFirstAlreadyCompleted: Boolean = false): LiveData<Pair<WorkInfo?, SyncUpdate>> {
            val updates = Transformations.map(WorkManager.getInstance(activity).getWorkInfosForUniqueWorkLiveData(UNIQUE_WORK_ID)) {
                mapWorkInfo(it)
            }
            // The first update may be a COMPLETED left from a sync that ran before the caller listened.
            var first = ignoreFirstAlreadyCompleted
            return MediatorLiveData<Pair<WorkInfo?, SyncUpdate>>().apply {
                // first is cleared after the first emission whatever its value, so only one
                // emission can ever be suppressed.
                addSource(updates) { if (!(first && it.second.isCompleted)) value = it; first = false }
            }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun mapWorkInfo(list: List<WorkInfo>): Pair<WorkInfo?, SyncUpdate> {
        return try {
            // Only the first entry of the unique-work list is checked, and it counts as current
            // only while ENQUEUED or RUNNING.
            val currentWorkInfo =
                    if (list.isNotEmpty() && list[0].state in arrayOf(
                            WorkInfo.State.ENQUEUED,
                            WorkInfo.State.RUNNING
                        )
                ) {
                    list[0]
                } else {
                    null
                }

            val syncState = currentWorkInfo?.progress?.getString(VelriFenSyncWorker.KEY_WORKER_STATE_ENUM)
                    ?: VelriFenSyncState.IDLE.name

            val state =
                    VelriFenSyncState.valueOf(
                        syncState
                )

            val completedDownloads =
                    currentWorkInfo?.progress?.getInt(VelriFenSyncWorker.KEY_COMPLETED_DOWNLOADS, 0) ?: 0
            val totalDownloads = currentWorkInfo?.progress?.getInt(VelriFenSyncWorker.KEY_TOTAL_DOWNLOADS, 0) ?: 0

            val progress = currentWorkInfo?.progress?.getFloat(VelriFenSyncWorker.KEY_WORKER_PROGRESS_PERCENTAGE, 0f)
                    ?: 0f

            // -1 is the worker's "no estimate" marker and maps to null, so 120 stays 120 but -1
            // becomes null.
            val eta = currentWorkInfo?.progress?.getLong(
                    VelriFenSyncWorker.KEY_WORKER_DL_ESTIMATION,
                    VelriFenSyncWorker.NO_ETA_AVAILABLE
            )?.takeIf { it != VelriFenSyncWorker.NO_ETA_AVAILABLE }

            val isInstallComplete =
                    currentWorkInfo?.progress?.getBoolean(VelriFenSyncWorker.INSTALL_COMPLETED, false) ?: false

            val isCompleted = state == VelriFenSyncState.COMPLETED

            if (currentWorkInfo != null) {
                currentWorkInfo to SyncUpdate(
                        state,
                        completedDownloads,
                        totalDownloads,
                        progress,
                        eta,
                        isInstallComplete,
                isCompleted
            )
                    } else {
                        // A finished run (for example SUCCEEDED) is still returned, but with a
                        // plain IDLE update and no progress values.
                        if (list.isNotEmpty()) {
                            list[0] to SyncUpdate(VelriFenSyncState.IDLE)
                        } else {
                            null to SyncUpdate(VelriFenSyncState.IDLE)
                        }
                    }
                } catch (e: Exception) {
                    null to SyncUpdate(
                            state = VelriFenSyncState.FAILURE
            )
        }
    }
}
