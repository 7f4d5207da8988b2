/*
 * Lists tags whose visible column equals 1, sorted by name; each is built as visible.
 */
package com.velrifen.helper.dbagents

import android.content.Context
import com.velrifen.helper.models.Tag

object TagDAO {

    fun getAllVisibleTags(context: Context): List<Tag> =
        VelriFenDAO.query(context, VelriFenDatabaseHelper.TABLE_TAG, "visible = ?", arrayOf("1"), "name") {
            Tag(it.getStringOf("_id"), it.getStringOf("name"), true)
        }
}
