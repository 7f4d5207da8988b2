package com.velrifen.helper.dbagents.contentfile

import android.content.ContentValues
import android.content.Context
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TABLE_CONTENT_FILE
import com.velrifen.helper.myfiles.bookmarks.ContentFileBookmarkActions
import com.velrifen.helper.trends.TrendingCountDbUpdate

/** Entry point to the write actions on table_content_file. */
class ContentFileDatabaseActions private constructor(private val context: Context) {

    fun getTrendActions() = TrendActions(context)

    fun getBookmarkActions() = ContentFileBookmarkActions(context)

    class TrendActions(private val context: Context) {
        /** Stores each file's counts in one transaction; a null count leaves that column as it was. */
        fun updateTrendingCountForContent(updates: List<TrendingCountDbUpdate>) {
            val db = VelriFenDatabaseHelper.getInstance(context).writableDatabase
            db.beginTransaction()
            try {
                updates.forEach { update ->
                    val values = ContentValues()
                    update.userCount?.let { values.put(COL_USER_TRENDING_COUNT, it) }
                    update.appCount?.let { values.put(COL_APP_TRENDING_COUNT, it) }
                    if (values.size() > 0) db.update(TABLE_CONTENT_FILE, values, "_id = ?", arrayOf(update.id))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    companion object {
        private const val COL_USER_TRENDING_COUNT = "user_trending_count"
        private const val COL_APP_TRENDING_COUNT = "app_trending_count"

        /** A light wrapper, so each call makes a new one over the application context. */
        @JvmStatic
        fun getInstance(context: Context) = ContentFileDatabaseActions(context.applicationContext)
    }
}
