/*
 * Builds the sync dialog from its layout and ties it to a SyncDialogPresenter created on each
 * onCreateView: title, subtitle, progress and error views follow the presenter's observable fields
 * through bindTo, and the button hands clicks to syncClicked. The error flag is the one field fed
 * from outside the presenter, by SyncErrorBus observed for this fragment's lifetime.
 */
package com.velrifen.helper.views.sync

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.velrifen.helper.R
import com.velrifen.helper.extensions.bindTo
import com.velrifen.helper.sync.sync.error.SyncErrorBus

/** The sync dialog: connection and sync status of SyncDialogPresenter, and its sync button. */
class SyncDialogFragment : DialogFragment() {

    lateinit var presenter: SyncDialogPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_sync, container, false)
        // Throws ClassCastException if the host activity is not an AppCompatActivity.
        presenter = SyncDialogPresenter(requireActivity() as AppCompatActivity)
        view.findViewById<TextView>(R.id.sync_title).let { v -> presenter.title.bindTo { v.text = it.get() } }
        view.findViewById<TextView>(R.id.sync_subtitle).let { v -> presenter.subtitle.bindTo { v.text = it.get() } }
        // GONE rather than INVISIBLE, so a hidden indicator takes no room in the layout.
        view.findViewById<View>(R.id.sync_progress).let { v -> presenter.progressVisible.bindTo { v.visibility = if (it.get()) View.VISIBLE else View.GONE } }
        view.findViewById<View>(R.id.sync_error).let { v -> presenter.errorVisible.bindTo { v.visibility = if (it.get()) View.VISIBLE else View.GONE } }
        // The presenter leaves errorVisible to its host: it follows the last sync's error.
        SyncErrorBus.observeErrors().observe(this) { presenter.errorVisible.set(it.lastSyncErrored) }
        // Clicks go only to the presenter; the fragment keeps no sync state of its own.
        view.findViewById<View>(R.id.sync_button).setOnClickListener { presenter.syncClicked() }
        return view
    }
}
