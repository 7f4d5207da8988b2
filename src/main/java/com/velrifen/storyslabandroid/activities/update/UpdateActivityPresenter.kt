/*
 * Drives a content update screen by turning each sync update into data-bound status, progress, ETA
 * and count texts, setting the progress bar mode, and starting the activity built by
 * downloadSuccessIntent once an update reports completion. Sync errors swap the message body and
 * reset the download counter that the update observer keeps. downloadClicked starts the flow,
 * scheduling a single sync and a trend refresh when the device is connected. Both observers are
 * tied to the activity's lifecycle, so the fields change only while it is started.
 */
package com.velrifen.storyslabandroid.activities.update

import android.content.Context
import android.content.Intent
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.velrifen.helper.Activities.VelriFenBaseActivity
import com.velrifen.helper.sync.VelriFenSyncHelper
import com.velrifen.helper.sync.sync.VelriFenSyncState
import com.velrifen.helper.sync.sync.error.SyncErrorBus
import com.velrifen.helper.trends.TrendUpdater
import com.velrifen.helper.utilities.NetworkStateReceiver
import com.velrifen.helper.utilities.SSHttpHelper
import com.velrifen.storyslabandroid.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateActivityPresenter(
    private val activity: AppCompatActivity,
    private val progressBar: ProgressBar,
    private val downloadSuccessIntent: (ctx: Context) -> Intent
) {

    private val trendManager: TrendUpdater

    val downloadSectionVisible = ObservableBoolean(false)
    val downloadStatus = ObservableField(activity.getString(R.string.starting_download))
    val progress = ObservableInt(0)
    val eta = ObservableField(activity.getString(R.string.eta_calculating))
    val downloadCount = ObservableField("")

    var messageBody: ObservableField<String> =
        ObservableField(activity.getString(R.string.content_updates_body))

    /**
     * Set by downloadClicked; keeps the download section visible while the state is still IDLE
     * right after the user asked for a download.
     */
    var downloadClicked = false

    init {
        val helper = SSHttpHelper.getInstance()
        trendManager = TrendUpdater(helper.retrofitService)
        // Highest completed-download count shown so far, shared by both observers. The count text
        // changes only when this grows, so with 3 shown, a later 2 leaves "3 / N" in place until
        // an error resets it to 0.
        var last = 0
        VelriFenSyncHelper.listenForDownloadUpdates(activity = activity, ignoreFirstAlreadyCompleted = true).observe(activity) {
            val update = it.second

            downloadSectionVisible.set(update.state != VelriFenSyncState.IDLE || (downloadClicked && update.state == VelriFenSyncState.IDLE))
            downloadStatus.set(getReadableTextForStatus(update))
            // Scales the fraction to a percentage and truncates it, so 0.457 becomes 45.
            progress.set((update.progress * 100).toInt())

            // Only the DOWNLOADING state shows determinate progress; every other state gets the
            // indeterminate bar.
            progressBar.isIndeterminate = update.state != VelriFenSyncState.DOWNLOADING
            val eta = update.eta
            if (eta == null) {
                this.eta.set(activity.getString(R.string.eta_calculating))
            } else {
                this.eta.set(activity.getString(R.string.eta_amount, convertMsToReadableText(eta)))
            }

            if (update.state == VelriFenSyncState.DOWNLOADING) {
                val downloads: Int = update.completedDownloads
                if (last < downloads) {
                    last = downloads
                    downloadCount.set("${update.completedDownloads} / ${update.totalDownloads}")
                }
            } else {
                // Outside DOWNLOADING the count text is cleared, though last keeps its value.
                downloadCount.set("")
            }

            if (update.isCompleted) {
                openDiagramActivity()
            }
        }

        SyncErrorBus.observeErrors().observe(activity) { error ->
            if (error.lastSyncErrored) {
                last = 0
            }
            messageBody.set(activity.getString(if (error.lastSyncErrored) R.string.content_updates_body_error else R.string.content_updates_body))
        }
    }

    fun openDiagramActivity() {
        val intent = downloadSuccessIntent(activity)
        // Tell the diagram activity that a sync download completed
        intent.putExtra(VelriFenBaseActivity.SYNC_DOWNLOAD_NOTIFICATION, true)
        activity.startActivity(intent)
    }

    private fun convertMsToReadableText(milliseconds: Long): String {
        // Renders minutes:seconds with seconds padded to two digits. 125000 ms gives 2 minutes and
        // 125 - 120 = 5 seconds, so "2:05". Minutes are not capped, so one hour gives "60:00".
        return String.format("%d:%s",
            TimeUnit.MILLISECONDS.toMinutes(milliseconds),
            (TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))).let {
                if (it < 10)
                    "0$it"
                else
                    it.toString()
            }
        )
    }

    /**
     * Each of the six states maps to its own text.
     */
    private fun getReadableTextForStatus(update: VelriFenSyncHelper.SyncUpdate) = when (update.state) {
        VelriFenSyncState.DOWNLOADING -> activity.getString(R.string.downloading)
        VelriFenSyncState.SYNC -> activity.getString(R.string.syncing_available_content)
        VelriFenSyncState.SEARCH_SYNC -> activity.getString(R.string.syncing_search)
        VelriFenSyncState.IDLE -> activity.getString(R.string.starting_download)
        VelriFenSyncState.COMPLETED -> activity.getString(R.string.completed)
        VelriFenSyncState.FAILURE -> activity.getString(R.string.error_syncing_data)
    }

    fun downloadClicked() {
        // The flag is set before scheduling so that an IDLE update arriving next still keeps the
        // section shown. The trend refresh runs on the IO dispatcher in the activity's lifecycle
        // scope, which cancels it when the activity is destroyed.
        if (NetworkStateReceiver.isConnected()) {
            downloadClicked = true
            VelriFenSyncHelper.scheduleSingleSync(activity)
            downloadStatus.set(activity.getString(R.string.syncing_available_content))
            downloadSectionVisible.set(true)
            activity.lifecycleScope.launch(Dispatchers.IO) {
                trendManager.updateTrends()
            }
        } else {
            // Without a connection nothing is scheduled, and only a snackbar is shown over the
            // content view.
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.connect_to_download, Snackbar.LENGTH_LONG).show()
        }
    }

}
