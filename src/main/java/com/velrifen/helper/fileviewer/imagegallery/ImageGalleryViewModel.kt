/*
 * Keeps the gallery's files, shown file and index across configuration changes; cFileIndex starts
 * 0.
 */
package com.velrifen.helper.fileviewer.imagegallery

import androidx.lifecycle.ViewModel
import com.velrifen.helper.models.ContentFile

class ImageGalleryViewModel : ViewModel() {
    lateinit var fileSet: List<ContentFile>
    lateinit var currentFile: ContentFile
    var cFileIndex = 0
}
