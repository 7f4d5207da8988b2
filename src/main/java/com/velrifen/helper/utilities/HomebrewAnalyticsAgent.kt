package com.velrifen.helper.utilities

import com.flurry.android.FlurryAgent
import timber.log.Timber

/**
 * The app's own usage events (taps and shares of content), logged and handed to Flurry.
 */
object HomebrewAnalyticsAgent {

    fun reportCategoryTouch(id: String) = report("Category Touch", id)

    fun reportContentTouch(id: String) = report("Content Touch", id)

    fun reportContentShare(id: String) = report("Content Share", id)

    private fun report(event: String, id: String) {
        Timber.i("%s: %s", event, id)
        FlurryAgent.logEvent(event, mapOf("id" to id))
    }
}
