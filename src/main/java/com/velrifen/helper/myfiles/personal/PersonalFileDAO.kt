package com.velrifen.helper.myfiles.personal

import android.content.ContentValues
import android.content.Context

import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.extensions.mapUntilComplete

/**
 * A row of table_personal_file: the user's own file, kept at filePath and uploaded to s3Url.
 */
data class PersonalFile(val id: String, val filePath: String, val fileName: String?, val s3Url: String?)

/**
 * Reads table_personal_file (files marked for deletion left out) and clears its upload flag.
 */
object PersonalFileDAO {

    private const val TABLE = "table_personal_file"
    private const val NOT_DELETED = "IFNULL(pending_delete, 0) = 0"

    fun getPersonalFiles(context: Context) = query(context, NOT_DELETED, null)

    fun getPendingUploads(context: Context) = query(context, "pending_upload = ? AND $NOT_DELETED", arrayOf("1"))

    /**
     * Called once the file at filePath is uploaded.
     */
    @JvmStatic
    fun uploadFinished(context: Context, filePath: String) {
        VelriFenDatabaseHelper.getInstance(context).writableDatabase.update(TABLE,
            ContentValues().apply { put("pending_upload", 0) }, "file_path = ?", arrayOf(filePath))
    }

    private fun query(context: Context, selection: String, args: Array<String>?): List<PersonalFile> =
        VelriFenDatabaseHelper.getInstance(context).readableDatabase
            .query(TABLE, null, selection, args, null, null, "file_name").use { c ->
                c.mapUntilComplete().map {
                    PersonalFile(it.getString(it.getColumnIndexOrThrow("_id")),
                        it.getString(it.getColumnIndexOrThrow("file_path")),
                        it.getString(it.getColumnIndexOrThrow("file_name")),
                        it.getString(it.getColumnIndexOrThrow("s3_url")))
                }.toList()
            }
}
