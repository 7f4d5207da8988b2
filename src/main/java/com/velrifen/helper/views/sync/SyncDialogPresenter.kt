/*
 * Backs a sync status dialog with data-bound title, subtitle and flag fields, driven by two
 * LiveData streams that are observed for the activity's lifecycle. The network stream records
 * connectivity in hasNetwork. When offline, it resets the texts to an unknown status and a prompt
 * to connect. The download stream acts only while hasNetwork is true, choosing an up-to-date or
 * updating title and a subtitle from the sync state. getLastSync formats the stored last sync
 * date, and syncClicked opens the search dialog.
 */
package com.velrifen.helper.views.sync

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import com.velrifen.helper.R
import com.velrifen.helper.dialogs.SearchDialogFragment
import com.velrifen.helper.sync.VelriFenSyncHelper
import com.velrifen.helper.sync.sync.VelriFenSyncState
import com.velrifen.helper.sync.sync.network.WatchNetworkStateSync
import com.velrifen.helper.sync.sync.utils.SyncUtils
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SyncDialogPresenter(private val activity: AppCompatActivity) {

    val title = ObservableField<String>()
    val subtitle = ObservableField<String>()
    val progressVisible = ObservableBoolean(false)
    val errorVisible = ObservableBoolean(false)
    /**
     * Written only by the network observer; while false, download updates are dropped so they
     * cannot overwrite the offline texts.
     */
    private var hasNetwork = false

    init {
        // Before any update arrives, the subtitle already shows the last sync time.
        subtitle.set(getLastSync())
        title.set(activity.getString(R.string.connection_status_unknown))
        WatchNetworkStateSync.listenForNetwork().observe(activity) {
            hasNetwork = it
            if (!hasNetwork) {
                title.set(activity.getString(R.string.connection_status_unknown))
                subtitle.set(activity.getString(R.string.connect_to_sync))
            }
        }

        VelriFenSyncHelper.listenForDownloadUpdates(activity = activity).observe(activity) {
            val status = it.first
            val syncUpdate = it.second
            if (!hasNetwork)
                return@observe
            // A null WorkInfo counts as not running, so it also hides the spinner and shows the
            // up-to-date title.
            if (status?.state != WorkInfo.State.RUNNING) {
                progressVisible.set(false)
                title.set(activity.getString(R.string.content_up_to_date))
            } else {
                title.set(activity.getString(R.string.content_updating))
                val sub: String = when (syncUpdate.state) {
                    VelriFenSyncState.SYNC -> activity.getString(R.string.syncing_with_the_cloud)
                    VelriFenSyncState.DOWNLOADING -> activity.getString(R.string.downloading_item_with_total, syncUpdate.completedDownloads, syncUpdate.totalDownloads)
                    VelriFenSyncState.SEARCH_SYNC -> activity.getString(R.string.syncing_search_terms)
                    VelriFenSyncState.COMPLETED -> {
                        // Refresh the last-sync text once the sync has finished; posted, so it
                        // comes after the completed text set below
                        activity.lifecycleScope.launch(Dispatchers.Main) {
                            subtitle.set(getLastSync())
                        }
                        activity.getString(R.string.sync_completed)
                    }
                    else -> getLastSync()
                }
                subtitle.set(sub)
                progressVisible.set(true)
            }
        }
    }

    fun getLastSync(): String {
        // Formats with the default locale and a 12-hour clock, for example as "Jan 07 at 09:05
        // PM".
        val lastUpdated = SimpleDateFormat("MMM dd 'at' hh:mm a").format(SyncUtils.getLastSyncDate(activity))
        return activity.getString(R.string.last_updated_at_time, lastUpdated)
    }

    fun syncClicked() {
        val dialog = SearchDialogFragment.newInstance(true)
        dialog.show(activity.supportFragmentManager, "updated_search")
    }
}
