/*
 * Looks up a content file by id, stamps its last access time, then builds an intent for the viewer
 * matching its MIME type and starts it with the file id attached. PDFs, images, spins and web
 * files go to in-app activities; every other type is offered to outside apps through a chooser.
 * For images, a gallery may open over the images of ContentFileListFragment's list, which also
 * rewrites that shared list.
 */
package com.velrifen.helper.fileviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.core.content.contentValuesOf
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.fileviewer.SpinPlayer.SpinPlayerViewActivity
import com.velrifen.helper.fileviewer.WebViewBridge.WebViewerActivity
import com.velrifen.helper.fileviewer.imagegallery.ImageViewerActivity
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.models.ContentFile.MIMFileType
import com.velrifen.helper.products.contentfile.ContentFileListFragment
import com.velrifen.helper.storysmarts.SmartsActivityHelper
import com.velrifen.helper.utilities.HelperUtil
import java.io.File

/**
 * Opens a content file in the viewer for its type.
 */
object ContentFileViewer {

    /**
     * WebViewerActivity reads the id back from this extra.
     */
    const val EXTRA_CONTENT_FILE_ID = "contentFileId"

    @JvmStatic
    fun openFile(context: Context, id: String) {
        // An unknown id opens nothing and records no access.
        val file = ContentFileDAO.getContentFileForID(context, id) ?: return
        recordAccess(context, id)
        // A file without an S3 object gets an empty path here.
        val path = file.getAbsolutePath(context) ?: ""
        val intent = when (file.getMIMType()) {
            MIMFileType.MIMFileTypePDF -> Intent(context, VelriFenPsPdfKitActivity::class.java).setData(Uri.fromFile(File(path)))
            MIMFileType.MIMFileTypeImage -> imageViewerIntent(context, file)
            MIMFileType.MIMFileTypeSpin -> Intent(context, SpinPlayerViewActivity::class.java)
                .putExtra(SpinPlayerViewActivity.EXTRA_FILE_ID, id)
                .putExtra(SpinPlayerViewActivity.EXTRA_ZIP_PATH, path)
            MIMFileType.MIMFileTypeWeb -> Intent(context, WebViewerActivity::class.java)
            // Other types (video) open in another app.
            else -> Intent.createChooser(Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileProvider", File(path)),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension) ?: "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), file.readableName)
        }
        SmartsActivityHelper.watch(context)
        // Starting an activity from a non-Activity context, such as an application context, needs
        // NEW_TASK or Android refuses the launch.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent.putExtra(EXTRA_CONTENT_FILE_ID, id))
    }

    /**
     * Sets the file's last_accessed to now; My Files lists recent files by it.
     */
    @JvmStatic
    fun recordAccess(context: Context, id: String) {
        VelriFenDatabaseHelper.getInstance(context).writableDatabase.update(
            VelriFenDatabaseHelper.TABLE_CONTENT_FILE, contentValuesOf("last_accessed" to System.currentTimeMillis()), "_id = ?", arrayOf(id)
        )
    }

    /**
     * A gallery of the listed images when there are several, else the single image.
     * In a gallery, ImageViewerActivity pages through the whole list it reads (FragmentContentFiles
     * in portrait, HelperContentFiles otherwise), so both then hold just the images.
     */
    private fun imageViewerIntent(context: Context, file: ContentFile): Intent {
        val images = ContentFileListFragment.FragmentContentFiles.orEmpty()
            .filter { it.getMIMType() == MIMFileType.MIMFileTypeImage }
        // Example: with [PDF, A, B] listed and A opened, images is [A, B] and a gallery opens;
        // with only A listed, or an opened image not in the list, a single view opens and both
        // lists stay as they were.
        val gallery = images.size > 1 && file in images
        if (gallery) {
            // One copy is assigned to both static lists, so afterwards they hold the same list
            // object.
            val shown = ArrayList(images)
            ContentFileListFragment.FragmentContentFiles = shown
            HelperUtil.HelperContentFiles = shown
        }
        val intent = Intent(context, ImageViewerActivity::class.java).putExtra(ImageViewerActivity.SELECTED_FILE_ID, file.id)
        return if (gallery) intent.putStringArrayListExtra(ImageViewerActivity.GALLERY_MODE, ArrayList(images.map { it.id })) else intent
    }
}
