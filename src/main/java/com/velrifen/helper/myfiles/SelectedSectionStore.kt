package com.velrifen.helper.myfiles

/**
 * Remembers the My Files section between openings, and the one before it for back.
 */
object SelectedSectionStore {
    var selectedSection = MyFilesSection.INFO
    var previousSelected: MyFilesSection? = null

    fun sectionSelected(section: MyFilesSection) {
        if (section != selectedSection) {
            previousSelected = selectedSection
            selectedSection = section
        }
    }
}
