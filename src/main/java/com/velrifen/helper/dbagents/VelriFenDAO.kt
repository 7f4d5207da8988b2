package com.velrifen.helper.dbagents

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.COL_ID
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TRUE
import com.velrifen.helper.extensions.mapUntilComplete
import com.velrifen.helper.utilities.S3Item

object VelriFenDAO {

    /**
     * Updates the row whose idColumn equals id; returns the number of rows changed.
     */
    @JvmStatic
    fun update(context: Context, table: String?, values: ContentValues, idColumn: String?, id: Any): Int =
        VelriFenDatabaseHelper.getInstance(context).writableDatabase
            .update(table, values, "$idColumn = ?", arrayOf(id.toString()))

    /**
     * Maps each row of the query, in order.
     */
    @JvmStatic
    fun <T> query(context: Context, table: String, selection: String?, args: Array<String>?, orderBy: String?, mapper: (Cursor) -> T): List<T> =
        VelriFenDatabaseHelper.getInstance(context).readableDatabase
            .query(table, null, selection, args, null, null, orderBy)
            .use { cursor -> cursor.mapUntilComplete().map(mapper).toList() }

    /**
     * One S3Item per row of table whose flagColumn is 'TRUE' and urlColumn holds a URL.
     */
    @JvmStatic
    fun getDownloadableItems(context: Context, table: String, urlColumn: String, flagColumn: String, priority: Int): List<S3Item> =
        query(context, table, "$flagColumn = ? AND $urlColumn IS NOT NULL AND $urlColumn != ''", arrayOf(TRUE), null) {
            S3Item(table, flagColumn, it.getStringOf(urlColumn)!!, COL_ID, priority, it.getLong(it.getColumnIndexOrThrow(COL_ID)))
        }
}

fun Cursor.getStringOf(column: String): String? = getString(getColumnIndexOrThrow(column))

fun Cursor.getIntOf(column: String): Int = getInt(getColumnIndexOrThrow(column))
