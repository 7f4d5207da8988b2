package com.velrifen.helper.dbagents

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.models.SearchTerm

object SearchTermDAO {

    /**
     * Stores the batch in one transaction; a term already stored for its file is skipped.
     */
    fun storeBatch(context: Context, terms: List<SearchTerm>) {
        val db = VelriFenDatabaseHelper.getInstance(context).writableDatabase
        db.beginTransaction()
        try {
            terms.forEach {
                db.insertWithOnConflict(VelriFenDatabaseHelper.TABLE_SEARCH_TERM, null,
                    contentValuesOf("content_file_id" to it.contentFileId, "term" to it.term), SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The content files with a search term or name containing query, by name.
     */
    fun search(context: Context, query: String): List<ContentFile> {
        val like = "%$query%"
        return ContentFileDAO.getContentFiles(context,
            "_id IN (SELECT content_file_id FROM ${VelriFenDatabaseHelper.TABLE_SEARCH_TERM} WHERE term LIKE ?) OR readable_name LIKE ?",
            arrayOf(like, like), "readable_name")
    }
}
