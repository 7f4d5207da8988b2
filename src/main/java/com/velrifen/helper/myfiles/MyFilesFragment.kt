/*
 * Builds the My Files screen: the fragment inflates its binding and hands a presenter five list
 * adapters, the sync status LiveData, the sync starter and a close action, and the presenter
 * drives the screen from there. show() places the fragment over the activity content and on the
 * back stack, so the close action's popBackStack removes it. startSync uploads the pending
 * personal files and moves the status from SYNCING to SYNCED or FAILED. navHighlight is a static
 * drawable that is reloaded each time a view is created.
 */
package com.velrifen.helper.myfiles

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData

import com.velrifen.helper.R
import com.velrifen.helper.databinding.FragmentMyFilesBinding
import com.velrifen.helper.myfiles.accessed.MyFilesLastAccessedAdapter
import com.velrifen.helper.myfiles.bookmarks.MyFileSyncStatus
import com.velrifen.helper.myfiles.bookmarks.MyFilesBookmarksAdapter
import com.velrifen.helper.myfiles.personal.MyFilesPersonalFilesAdapter
import com.velrifen.helper.myfiles.personal.PersonalFileDAO
import com.velrifen.helper.myfiles.trending.TrendingContentFileAdapter
import com.velrifen.helper.sync.sync.SyncProvider
import com.velrifen.helper.utilities.S3Item
import com.velrifen.helper.utilities.S3UploadItem

/**
 * My Files, opened from the home screen's app bar: MyFilesFragment().show(fragmentManager, tag).
 * It lies over the activity's content rather than in a dialog window, as the presenter looks its
 * no-results view up through the activity. Sync uploads the personal files still pending.
 */
class MyFilesFragment : Fragment() {

    /**
     * Set in onCreateView, which runs before onViewCreated reads it and hands it to the presenter.
     */
    private lateinit var binding: FragmentMyFilesBinding
    /**
     * A field of the fragment rather than of its view, so the status outlives a recreated view
     * while the fragment stays.
     */
    private val syncStatus = MutableLiveData(MyFileSyncStatus.IDLE)

    fun show(manager: FragmentManager, tag: String?) {
        // The transaction is named by the same tag, so Back or popBackStack undoes the add.
        manager.beginTransaction().add(android.R.id.content, this, tag).addToBackStack(tag).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stored in the companion, so every instance shares the last drawable loaded here.
        navHighlight = ContextCompat.getDrawable(requireContext(), R.drawable.my_files_nav_highlight)
        binding = FragmentMyFilesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        // LiveData bound in the layout updates only with a lifecycle owner, and the view's owner
        // stops those updates when the view is destroyed.
        binding.lifecycleOwner = viewLifecycleOwner
        // The two trending adapters differ only by count column: USER is this user's opens and APP
        // is everyone's.
        binding.setPresenter(MyFilesPresenter(binding, MyFilesBookmarksAdapter(context),
            TrendingContentFileAdapter(context, TrendingContentFileAdapter.USER),
            TrendingContentFileAdapter(context, TrendingContentFileAdapter.APP),
            MyFilesLastAccessedAdapter(context), MyFilesPersonalFilesAdapter(context), this, syncStatus,
            ::startSync, { parentFragmentManager.popBackStack() }))
    }

    private fun startSync() {
        // The application context keeps the upload and its callbacks from holding the activity.
        val context = requireContext().applicationContext
        // A file with no s3Url is dropped here but stays pending, so the result is FAILED. For
        // example, with 3 pending files where 1 has no URL, 2 are uploaded, 1 is left, and the
        // status becomes FAILED.
        val files = PersonalFileDAO.getPendingUploads(context)
            .mapNotNull { file -> file.s3Url?.let { S3UploadItem(file.filePath, S3Item.S3URL(it)) } }
        // Uses setValue, so startSync must be called on the main thread.
        syncStatus.value = MyFileSyncStatus.SYNCING
        // Each uploaded file's pending flag is cleared by the uploader; any left means a failure.
        SyncProvider.getVelriFenUploadSync(context).startSync(files).subscribe({
            val left = PersonalFileDAO.getPendingUploads(context).isNotEmpty()
            // postValue, because the completion may arrive off the main thread.
            syncStatus.postValue(if (left) MyFileSyncStatus.FAILED else MyFileSyncStatus.SYNCED)
        }, { syncStatus.postValue(MyFileSyncStatus.FAILED) })
    }

    companion object {
        /** Background of the selected navigation icon. */
        @JvmStatic
        var navHighlight: Drawable? = null

        @JvmStatic
        fun newInstance() = MyFilesFragment()
    }
}
