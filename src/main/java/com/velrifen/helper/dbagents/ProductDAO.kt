/*
 * Reads table_product rows into Product objects and lists product thumbnails still to download.
 * Both lookups share one query ordered by _id.
 */
package com.velrifen.helper.dbagents

import android.content.Context
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TABLE_PRODUCT
import com.velrifen.helper.models.Product
import com.velrifen.helper.utilities.S3Item

object ProductDAO {

    fun getProductForId(context: Context, id: String): Product? =
        getProducts(context, "_id = ?", arrayOf(id)).firstOrNull()

    /**
     * Null selection and args make the query return every product.
     */
    fun getAllProducts(context: Context): List<Product> = getProducts(context, null, null)

    private fun getProducts(context: Context, selection: String?, args: Array<String>?) =
        VelriFenDAO.query(context, TABLE_PRODUCT, selection, args, "_id") {
            Product(it.getStringOf("_id"), it.getStringOf("product_name"), it.getStringOf("product_thumb"))
        }

    fun getDownloadableItems(context: Context): List<S3Item> =
        VelriFenDAO.getDownloadableItems(context, TABLE_PRODUCT, "product_thumb", VelriFenDatabaseHelper.COL_NEEDS_DOWNLOAD, 0)
}
