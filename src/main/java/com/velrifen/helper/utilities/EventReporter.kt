/*
 * Logs each file-sync error as a Timber warning and sends it to Flurry as a "FileSyncError" event
 * with its type, message and url.
 */
package com.velrifen.helper.utilities

import com.flurry.android.FlurryAgent
import timber.log.Timber

/**
 * Reports app events to analytics.
 */
object EventReporter {

    @JvmStatic
    fun reportFileSyncError(errorType: String, errorMessage: String, url: String) {
        Timber.w("File sync error %s: %s (%s)", errorType, errorMessage, url)
        FlurryAgent.logEvent("FileSyncError", mapOf("type" to errorType, "message" to errorMessage, "url" to url))
    }
}
