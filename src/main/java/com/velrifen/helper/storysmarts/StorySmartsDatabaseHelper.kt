/*
 * Stores weighted links from one content file to another in the StorySmarts table and finds the
 * follow-up for a given file. Writes go through insertNewStorySmartsEntries, which opens one
 * transaction on the shared writable database and gives the block a StorySmartsEntryScope for row
 * inserts. Reads go through findNextFile, which returns a file id or one of the two sentinels in
 * the companion.
 */
package com.velrifen.helper.storysmarts

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper

class StorySmartsDatabaseHelper(private val context: Context) {

    companion object {
        const val NO_NEXT_FILE = -1L
        const val TABLE_NAME = "StorySmarts"
        private const val COLUMN_ID = "ID"
        private const val COLUMN_FILE_IN = "FILE_IN"
        private const val COLUMN_FILE_OUT = "FILE_OUT"
        private const val COLUMN_WEIGHT = "WEIGHT"

        const val TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME($COLUMN_ID INTEGER PRIMARY_KEY,$COLUMN_FILE_IN INTEGER,$COLUMN_FILE_OUT INTEGER,$COLUMN_WEIGHT REAL)"
        /**
         * The join with table_content_file drops links whose FILE_OUT has no matching content file
         * row, and the ascending sort by weight puts the lowest weight first.
         */
        const val FIND_NEXT_FILE_QUERY =
            "SELECT smarts.$COLUMN_FILE_OUT, smarts.$COLUMN_WEIGHT FROM $TABLE_NAME smarts INNER JOIN table_content_file contentFiles ON smarts.$COLUMN_FILE_OUT = contentFiles._id WHERE smarts.$COLUMN_FILE_IN = ? ORDER BY smarts.$COLUMN_WEIGHT"

        // Returned when the best follow-up entry points back to the same file
        const val SAME_FILE_FOUND = -420L
    }

    /**
     * If the block throws, setTransactionSuccessful is skipped, so endTransaction rolls back every
     * row the block inserted and the exception propagates to the caller.
     */
    fun insertNewStorySmartsEntries(block: StorySmartsEntryScope.() -> Unit) {
        val db = VelriFenDatabaseHelper.getInstance(context).writableDatabase
        db.beginTransaction()
        return try {
            StorySmartsEntryScope(db).run(block)
            db.setTransactionSuccessful()
            Unit
        } finally {
            db.endTransaction()
        }
    }

    fun findNextFile(contentId: Long): Long {
        val db = VelriFenDatabaseHelper.getInstance(context).readableDatabase
        return db.rawQuery(
            FIND_NEXT_FILE_QUERY,
            arrayOf(contentId.toString())
        ).use {
            // Only the first row is read. For input 5 with rows (5→7, 0.2) and (5→9, 0.8), it
            // returns 7. If that first row points back to 5, SAME_FILE_FOUND is returned even
            // though 9 exists.
            if (it.moveToNext()) {
                it.getLong(it.getColumnIndex(COLUMN_FILE_OUT)).takeIf { nextFileId ->
                    nextFileId != contentId
                } ?: SAME_FILE_FOUND
            } else
                NO_NEXT_FILE
        }
    }

    class StorySmartsEntryScope(private val writeableDb: SQLiteDatabase) {
        fun insertStorySmartsEntry(id: Int, fileIn: Long, fileOut: Long, weight: Float) {
            writeableDb.insert(
                TABLE_NAME, null,
                contentValuesOf(
                    COLUMN_ID to id,
                    COLUMN_FILE_IN to fileIn,
                    COLUMN_FILE_OUT to fileOut,
                    COLUMN_WEIGHT to weight
                )
            )
        }
    }
}
