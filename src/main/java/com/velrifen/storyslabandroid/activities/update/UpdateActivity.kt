/*
 * Creates UpdateActivityPresenter with the progress bar and a factory for the home-screen intent,
 * binds each presenter field to its view, and hands download clicks to the presenter.
 */
package com.velrifen.storyslabandroid.activities.update

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.velrifen.helper.Activities.VelriFenBaseActivity
import com.velrifen.helper.extensions.bindTo
import com.velrifen.storyslabandroid.R
import com.velrifen.storyslabandroid.activities.home.HomeActivity

/** The update (download) screen; a completed download opens the home screen in a new task. */
class UpdateActivity : VelriFenBaseActivity() {

    lateinit var presenter: UpdateActivityPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        val progressBar = findViewById<ProgressBar>(R.id.update_progress)
        // The presenter calls this factory when it needs the intent; NEW_TASK with CLEAR_TASK
        // empties the current task, so Back from home cannot reach this screen.
        presenter = UpdateActivityPresenter(this, progressBar) { ctx ->
            Intent(ctx, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val section = findViewById<View>(R.id.update_download_section)
        // GONE, so the hidden download section takes no layout room.
        presenter.downloadSectionVisible.bindTo { section.visibility = if (it.get()) View.VISIBLE else View.GONE }
        presenter.progress.bindTo { progressBar.progress = it.get() }
        text(R.id.update_message).let { v -> presenter.messageBody.bindTo { v.text = it.get() } }
        text(R.id.update_status).let { v -> presenter.downloadStatus.bindTo { v.text = it.get() } }
        text(R.id.update_eta).let { v -> presenter.eta.bindTo { v.text = it.get() } }
        text(R.id.update_count).let { v -> presenter.downloadCount.bindTo { v.text = it.get() } }
        findViewById<View>(R.id.update_download_button).setOnClickListener { presenter.downloadClicked() }
    }

    /**
     * Only for the TextView lookups above.
     */
    private fun text(id: Int) = findViewById<TextView>(id)
}
