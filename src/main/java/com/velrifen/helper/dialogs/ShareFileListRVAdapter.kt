/*
 * Binds the Share+ file rows and lets the owning ShareDialogFragment drive reordering and removal.
 * The three setters only change state and send no notification, so rows already bound keep their
 * old look until they are rebound. Touching a row's handle hands its holder to the fragment to
 * start a drag, and move updates the list and reports the moved row to the RecyclerView.
 */
package com.velrifen.helper.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrifen.helper.R
import com.velrifen.helper.models.ContentFile

/**
 * Rows of the Share+ list: each file's name, a remove button while removing and a drag handle
 * while reordering. It works on the list it is given, so moves change the share order itself.
 */
class ShareFileListRVAdapter(
    private var files: MutableList<ContentFile>,
    context: Context?,
    private val fragment: ShareDialogFragment
) : RecyclerView.Adapter<ShareFileListRVAdapter.ViewHolder>() {

    fun interface ShareFileListRVAdapterListener {
        fun onRemoveFile(file: ContentFile)
    }

    /**
     * Null until set, and while null, tapping remove does nothing.
     */
    private var listener: ShareFileListRVAdapterListener? = null
    private var showDelete = false
    private var showReorder = false

    fun setShareFileListRVAdapterListener(listener: ShareFileListRVAdapterListener) {
        this.listener = listener
    }

    fun setItems(files: MutableList<ContentFile>) {
        this.files = files
    }

    fun setShowDelete(show: Boolean) {
        showDelete = show
    }

    fun setShowReorder(show: Boolean) {
        showReorder = show
    }

    /**
     * Example: with [A, B, C], move(0, 2) removes A, leaving [B, C], then inserts it at 2, giving
     * [B, C, A].
     */
    fun move(from: Int, to: Int) {
        files.add(to, files.removeAt(from))
        notifyItemMoved(from, to)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.share_row_title)
        val handle: View = view.findViewById(R.id.share_row_handle)
        val delete: View = view.findViewById(R.id.share_row_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_share_file, parent, false))

    override fun getItemCount() = files.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        holder.title.text = file.readableName
        holder.delete.visibility = if (showDelete) View.VISIBLE else View.GONE
        holder.handle.visibility = if (showReorder) View.VISIBLE else View.GONE
        // Captures the file bound now, so the callback gets this row's file rather than looking it
        // up by position later.
        holder.delete.setOnClickListener { listener?.onRemoveFile(file) }
        holder.handle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) fragment.startDragging(holder)
            // Returning false leaves the touch unconsumed, so the view still gets its normal
            // handling.
            false
        }
    }
}
