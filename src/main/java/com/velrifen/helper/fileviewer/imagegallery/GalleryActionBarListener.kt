package com.velrifen.helper.fileviewer.imagegallery

import androidx.appcompat.widget.Toolbar

/**
 * The gallery's host, given the gallery's toolbar (null when the gallery shows a single file).
 */
interface GalleryActionBarListener {
    fun setGalleryActionBar(actionbar: Toolbar?)
}
