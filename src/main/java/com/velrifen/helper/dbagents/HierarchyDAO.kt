/*
 * Lists table_hierarchy images still flagged for download, at priority 0.
 */
package com.velrifen.helper.dbagents

import android.content.Context
import com.velrifen.helper.utilities.S3Item

object HierarchyDAO {

    fun getDownloadableItems(context: Context): List<S3Item> =
        VelriFenDAO.getDownloadableItems(context, VelriFenDatabaseHelper.TABLE_HIERARCHY, "image", VelriFenDatabaseHelper.COL_NEEDS_DOWNLOAD, 0)
}
