/*
 * Reads table_content_category rows into ContentCategory objects and lists category thumbnails
 * still to download. Both lookups share one private query ordered by sort_order.
 */
package com.velrifen.helper.dbagents

import android.content.Context
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TABLE_CONTENT_CATEGORY
import com.velrifen.helper.models.ContentCategory
import com.velrifen.helper.utilities.S3Item

object ContentCategoryDAO {

    /**
     * The id is bound as text; the INTEGER _id column's affinity makes SQLite compare it
     * numerically. Returns null when no row matches.
     */
    fun getCategoryForId(context: Context, id: String): ContentCategory? =
        getCategories(context, "_id = ?", arrayOf(id)).firstOrNull()

    /**
     * The product's categories by sort_order.
     */
    fun getCategoriesForProduct(context: Context, productId: String): List<ContentCategory> =
        getCategories(context, "product_id = ?", arrayOf(productId))

    private fun getCategories(context: Context, selection: String, args: Array<String>) =
        VelriFenDAO.query(context, TABLE_CONTENT_CATEGORY, selection, args, "sort_order") {
            // sort_order is stored as INTEGER but read as a string.
            ContentCategory(it.getStringOf("_id"), it.getStringOf("product_id"), it.getStringOf("category_name"),
                it.getStringOf("category_description"), it.getStringOf("category_thumb"), it.getStringOf("sort_order"))
        }

    /**
     * Priority 0, the value ContentFileDAO gives thumbnails.
     */
    fun getDownloadableItems(context: Context): List<S3Item> =
        VelriFenDAO.getDownloadableItems(context, TABLE_CONTENT_CATEGORY, "category_thumb", VelriFenDatabaseHelper.COL_NEEDS_DOWNLOAD, 0)
}
