/*
 * Holds the display values for an overlay that offers one content file, and handles its two
 * actions. dismiss resets SmartsActivityHelper.fromStorySmarts and then runs the callback, while
 * openContent sets that flag before ContentFileViewer opens the file.
 */
package com.velrifen.helper.storysmarts

import android.content.Context
import androidx.annotation.DrawableRes
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.utilities.S3Item

class StorySmartsOverlayPresenter(
    val contentFile: ContentFile,
    val dismissAction: () -> Unit
) {
    val name: String = contentFile.readableName
    val fileName: String = contentFile.fileName
    /**
     * Null when the file has no thumbnail or the current application has thumbnails disabled.
     * errorImage gives the fallback resource for the mime type.
     */
    val image: S3Item.S3URL? = contentFile.thumbnail?.let {
        if (ApplicationModel.getCurrentApplication().thumbnailEnabled)
            S3Item.S3URL(it)
        else null
    }
    @DrawableRes
    val errorImage: Int = contentFile.mimType.defaultThumbnailResolver()

    fun dismiss() {
        SmartsActivityHelper.fromStorySmarts = false
        dismissAction()
    }

    fun openContent(context: Context) {
        SmartsActivityHelper.fromStorySmarts = true
        ContentFileViewer.openFile(context, contentFile.id)
    }
}
