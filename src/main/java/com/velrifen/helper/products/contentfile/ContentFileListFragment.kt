/*
 * Lists one category's files in a bare RecyclerView built in code. The category id comes from the
 * arguments set by newInstance. A tap reports the touch to analytics and then opens the file's
 * viewer. onResume publishes the loaded list into two static fields that other screens read.
 */
package com.velrifen.helper.products.contentfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrifen.helper.contentitem.ContentItemPresenterDelegate
import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.HomebrewAnalyticsAgent
import com.velrifen.helper.utilities.S3Item

/**
 * Lists the files of one category; a tapped file opens in its viewer.
 */
class ContentFileListFragment : Fragment() {

    /**
     * The same list object goes to the adapter and both static fields.
     */
    private var files: MutableList<ContentFile> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // requireArguments throws when the fragment was not made through newInstance.
        files = ContentFileDAO.getContentFilesForCategory(context, requireArguments().getString(KEY_CATEGORY_ID)).toMutableList()
        // Every holder's presenter calls this one lambda with its bound file.
        val adapter = object : ContentItemRecyclerAdapter<ContentFile, ContentFileItemPresenter>({
            ContentFileItemPresenter { file ->
                HomebrewAnalyticsAgent.reportContentTouch(file.id)
                ContentFileViewer.openFile(context, file.id)
            }
        }) {}
        adapter.setContentItems(files)
        return RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // The image viewer pages through the files listed here (again after a viewer changed them).
        FragmentContentFiles = files
        HelperUtil.HelperContentFiles = files
    }

    class ContentFileItemPresenter(private val itemClicked: (file: ContentFile) -> Unit) : ContentItemPresenterDelegate<ContentFile> {
        private lateinit var file: ContentFile

        override fun bind(item: ContentFile) {
            file = item
        }

        override fun title(): String? = file.readableName
        override fun subtitle(): String? = null
        /**
         * An empty thumbnail is treated like null, so no S3 load runs and the error image shows.
         */
        override fun s3Image(): S3Item.S3URL? = file.thumbnail?.takeIf { it.isNotEmpty() }?.let { S3Item.S3URL(it) }
        override fun itemClicked() = itemClicked(file)
        override fun isShareable(): Boolean = file.isSharable
        override fun contentId(): String? = file.id
        /**
         * The fallback image is chosen from the file's MIME type.
         */
        override fun errorImageResource(): Int? = file.mimType.defaultThumbnailResolver()
    }

    companion object {
        private const val KEY_CATEGORY_ID = "category_id"

        /**
         * JvmField exposes this to Java as a plain static field.
         */
        @JvmField
        var FragmentContentFiles: MutableList<ContentFile>? = null

        fun newInstance(categoryId: String) = ContentFileListFragment().apply {
            // Kept in arguments so the id survives recreation of the fragment.
            arguments = Bundle().apply { putString(KEY_CATEGORY_ID, categoryId) }
        }
    }
}
