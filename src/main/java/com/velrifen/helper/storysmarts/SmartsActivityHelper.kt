/*
 * Watches every activity of the application. When an activity whose intent carries
 * EXTRA_CONTENT_FILE_ID pauses while finishing, its id is kept in viewedId. The next resumed
 * activity without that extra clears viewedId, asks StorySmartsNextFileProvider for the next file,
 * and shows the overlay dialog for a Valid answer. Since the id is cleared before the lookup, each
 * closed viewer leads to at most one lookup.
 */
package com.velrifen.helper.storysmarts

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.velrifen.helper.R
import com.velrifen.helper.databinding.HelperDatabindingAdapter
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.models.ContentFile

/**
 * When a file viewer closes, offers the StorySmarts next file for the file it showed, in an
 * overlay over the screen the user returns to.
 */
object SmartsActivityHelper : Application.ActivityLifecycleCallbacks {

    /**
     * Set while a file opened from the overlay is being shown.
     */
    @JvmField
    var fromStorySmarts = false

    private var application: Application? = null
    private var viewedId: String? = null

    /**
     * Starts watching the app's viewers (once per application).
     */
    @JvmStatic
    fun watch(context: Context) {
        val app = context.applicationContext as Application
        // Identity check: calling again with the same application registers nothing twice, and a
        // new application replaces the old registration.
        if (application !== app) {
            application?.unregisterActivityLifecycleCallbacks(this)
            app.registerActivityLifecycleCallbacks(this)
            application = app
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val id = activity.intent.getStringExtra(ContentFileViewer.EXTRA_CONTENT_FILE_ID)
        // Rotation or leaving for another screen pauses without finishing, so no id is kept then.
        if (activity.isFinishing && id != null) {
            viewedId = id
        }
    }

    override fun onActivityResumed(activity: Activity) {
        val id = viewedId ?: return
        // Another viewer resuming keeps the id. For example, closing viewer B back onto viewer A
        // waits until a non-viewer screen resumes.
        if (activity.intent.hasExtra(ContentFileViewer.EXTRA_CONTENT_FILE_ID)) return
        viewedId = null
        // A non-numeric id ends here after clearing, so it is not tried again.
        val next = StorySmartsNextFileProvider(activity).getNextContent(id.toLongOrNull() ?: return)
        if (next is StorySmartsNextContent.Valid) {
            showOverlay(activity, next.contentFile)
        }
    }

    private fun showOverlay(activity: Activity, contentFile: ContentFile) {
        val dialog = Dialog(activity)
        val presenter = StorySmartsOverlayPresenter(contentFile) { dialog.dismiss() }
        // Inflated without a parent; the dialog provides one in setContentView.
        val view = activity.layoutInflater.inflate(R.layout.view_story_smarts_overlay, null)
        view.findViewById<TextView>(R.id.story_smarts_title).text = presenter.name
        HelperDatabindingAdapter.loadS3Image(view.findViewById<ImageView>(R.id.story_smarts_image), presenter.image, presenter.errorImage)
        view.findViewById<TextView>(R.id.story_smarts_open).setOnClickListener {
            // The dialog closes before the next file opens over this activity.
            dialog.dismiss()
            presenter.openContent(activity)
        }
        // The presenter's close callback dismisses the dialog, as set up where the presenter is
        // built.
        view.findViewById<TextView>(R.id.story_smarts_dismiss).setOnClickListener { presenter.dismiss() }
        dialog.setTitle(R.string.story_smarts_next)
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * These callbacks are required by the interface but need no work.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
