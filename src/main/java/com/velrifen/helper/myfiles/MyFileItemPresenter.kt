/*
 * Adapts one ContentFile to the row calls of ContentItemPresenterDelegate: bind stores the file in
 * a lateinit field, so every method reading it throws until bind has run.
 */
package com.velrifen.helper.myfiles

import android.content.Context

import com.velrifen.helper.contentitem.ContentItemPresenterDelegate
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.utilities.S3Item

/**
 * A My Files row for a content file; tapping it opens the file in its viewer.
 */
class MyFileItemPresenter(private val context: Context) : ContentItemPresenterDelegate<ContentFile> {

    private lateinit var file: ContentFile

    override fun bind(item: ContentFile) {
        file = item
    }

    /**
     * A null readable name shows as an empty title.
     */
    override fun title(): String = file.readableName ?: ""

    override fun subtitle(): String? = null

    /**
     * A null thumbnail yields null; errorImageResource gives the placeholder for the file's type.
     */
    override fun s3Image(): S3Item.S3URL? = file.thumbnail?.let { S3Item.S3URL(it) }

    override fun itemClicked() {
        ContentFileViewer.openFile(context, file.id)
    }

    override fun contentId(): String? = file.id

    override fun errorImageResource(): Int? = file.getMIMType().defaultThumbnailResolver()
}
