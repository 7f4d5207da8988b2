/*
 * Shows a live search box whose text is looked up with SearchTermDAO, lists the matches by
 * readable name and opens the tapped one through ContentFileViewer before closing. The sync flag
 * from newInstance makes the first onCreate schedule a single sync. The files field and the
 * adapter rows are refilled together on each text change, so a row's position indexes the same
 * file in files.
 */
package com.velrifen.helper.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.SearchTermDAO
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.sync.VelriFenSyncHelper

/** Searches the stored search terms (and names) and opens a matching file. */
class SearchDialogFragment : DialogFragment() {

    private var files = emptyList<ContentFile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened from the sync dialog's sync button: the sync also brings the latest search terms.
        if (savedInstanceState == null && requireArguments().getBoolean(KEY_SYNC)) {
            VelriFenSyncHelper.scheduleSingleSync(requireContext())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_search, container, false)
        val empty = view.findViewById<View>(R.id.search_empty)
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        val list = view.findViewById<ListView>(R.id.search_results)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            fromSearch = true
            ContentFileViewer.openFile(requireContext(), files[position].id)
            dismiss()
        }
        view.findViewById<EditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                val query = text.toString().trim()
                // Input of only spaces trims to empty, which clears the results and skips the
                // lookup.
                files = if (query.isEmpty()) emptyList() else SearchTermDAO.search(requireContext(), query)
                adapter.clear()
                adapter.addAll(files.map { it.readableName })
                // The empty view shows only for a non-empty query with no hits; a blank box shows
                // neither results nor that view.
                empty.visibility = if (query.isNotEmpty() && files.isEmpty()) View.VISIBLE else View.GONE
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
        return view
    }

    companion object {
        private const val KEY_SYNC = "sync"

        /** Set when a file is opened from search; the viewer clears it when it closes. */
        @JvmField
        var fromSearch = false

        @JvmStatic
        fun newInstance(sync: Boolean) = SearchDialogFragment().apply { arguments = Bundle().apply { putBoolean(KEY_SYNC, sync) } }
    }
}
