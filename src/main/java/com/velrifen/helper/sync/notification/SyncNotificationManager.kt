/*
 * Creates the sync notification channel and builds notifications that share one channel, icon and
 * title and alert once. Only the error notification is posted here; the other builders go back to
 * the caller to post. The error and sync notifications are cancelled by their fixed ids.
 */
package com.velrifen.helper.sync.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velrifen.helper.R
import com.velrifen.helper.sync.VelriFenSyncWorker

/**
 * Builds the notifications shown while a first sync runs; the worker posts them.
 */
class SyncNotificationManager(private val context: Context) {

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Channels exist only from API 26. Creating one with an existing id again leaves that channel
     * in place.
     */
    fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.sync_channel_name), NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * Ongoing, so the user cannot swipe it away during the download.
     */
    fun createNotification(): NotificationCompat.Builder = builder(R.string.sync_notification_downloading).setOngoing(true)

    fun createCompleteNotification(): NotificationCompat.Builder =
            builder(R.string.sync_notification_complete).setAutoCancel(true)

    fun createSearchSyncingNotification(): NotificationCompat.Builder =
            builder(R.string.sync_notification_search).setOngoing(true)

    fun createErrorNotification() {
        // On API 26 and above, a notification is not shown without its channel, so the channel is
        // created first.
        createChannel()
        manager.notify(ERROR_NOTIFICATION_ID, builder(R.string.sync_notification_error).setAutoCancel(true).build())
    }

    fun removeErrorNotification() = manager.cancel(ERROR_NOTIFICATION_ID)

    fun removeSyncNotification() = manager.cancel(VelriFenSyncWorker.UPDATE_NOTIFICATION_ID)

    /**
     * setOnlyAlertOnce keeps updates under the same id silent.
     */
    private fun builder(text: Int) = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sync_notification)
            .setContentTitle(context.getString(R.string.sync_notification_title))
            .setContentText(context.getString(text))
            .setOnlyAlertOnce(true)

    companion object {
        const val CHANNEL_ID = "velrifen_sync"
        // A fixed id makes each new error replace the last one and lets removeErrorNotification
        // cancel it.
        const val ERROR_NOTIFICATION_ID = 45133
    }
}
