/*
 * Presenter contract for one content item: bind the item, then supply its text, image and click
 * handling. Shareable and subtitle visibility default to false.
 */
package com.velrifen.helper.contentitem

import com.velrifen.helper.utilities.S3Item

interface ContentItemPresenterDelegate<T> {

    fun bind(item: T)
    fun title(): String?
    fun subtitle(): String?
    fun s3Image(): S3Item.S3URL?
    fun itemClicked()
    fun isShareable(): Boolean {
        return false
    }
    fun isSubtitleVisible(): Boolean {
        return false
    }
    fun contentId(): String?
    fun errorImageResource(): Int? {
        return null
    }
}
