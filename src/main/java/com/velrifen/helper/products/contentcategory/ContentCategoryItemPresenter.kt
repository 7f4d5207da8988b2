/*
 * Adapts one ContentCategory to ContentItemPresenterDelegate so a generic content item can show
 * its title, subtitle and thumbnail and report taps. bind must run before any other method,
 * because every accessor reads the lateinit category.
 */
package com.velrifen.helper.products.contentcategory

import android.util.Log
import com.velrifen.helper.contentitem.ContentItemPresenterDelegate
import com.velrifen.helper.models.ContentCategory
import com.velrifen.helper.utilities.HomebrewAnalyticsAgent
import com.velrifen.helper.utilities.S3Item

class ContentCategoryItemPresenter(
    private val itemClicked: (category: ContentCategory) -> Unit
) :
    ContentItemPresenterDelegate<ContentCategory> {

    private lateinit var contentCategory: ContentCategory

    override fun bind(item: ContentCategory) {
        contentCategory = item
    }

    override fun title(): String? {
        Log.d("CCItemPresenter", "Category Name: ${contentCategory.categoryName}")
        return contentCategory.categoryName
    }


    override fun contentId(): String = contentCategory.id

    /**
     * A missing description becomes an empty string, so this never actually returns null.
     */
    override fun subtitle(): String? = contentCategory.categoryDescription ?: ""

    override fun s3Image(): S3Item.S3URL? = contentCategory.categoryThumb?.let { S3Item.S3URL(it) }

    /**
     * Logs the touch to analytics first, then hands the bound category to the constructor
     * callback.
     */
    override fun itemClicked() {
        HomebrewAnalyticsAgent.reportCategoryTouch(contentCategory.id)
        itemClicked(contentCategory)
    }

}
