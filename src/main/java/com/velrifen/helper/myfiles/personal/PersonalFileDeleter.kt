/*
 * Deletes each personal file row with pending_delete 1, in three steps: its S3 object if uploaded,
 * then its local file, then its row. All the work runs on subscription, on the caller's scheduler.
 * A failure on one file is logged, and the loop moves on.
 */
package com.velrifen.helper.myfiles.personal

import android.content.Context
import com.amazonaws.services.s3.AmazonS3
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.extensions.mapUntilComplete
import com.velrifen.helper.utilities.S3Item
import io.reactivex.Completable
import timber.log.Timber
import java.io.File

/**
 * Removes the personal files marked pending_delete: the uploaded S3 object, the local copy and the
 * row. A file that cannot be removed keeps its row and is tried again on the next sync.
 */
class PersonalFileDeleter(private val context: Context, private val s3ClientResolver: () -> AmazonS3) {

    private class Pending(val id: Long, val filePath: String?, val s3Url: String?, val uploaded: Boolean)

    fun removeAllPendingDeletions(): Completable = Completable.fromAction {
        val db = VelriFenDatabaseHelper.getInstance(context).writableDatabase
        val pending = db.query(TABLE, arrayOf("_id", "file_path", "s3_url", "pending_upload"),
                "pending_delete = ?", arrayOf("1"), null, null, null).use { cursor ->
            cursor.mapUntilComplete().map {
                // Indexes follow the projection order; pending_upload 0 means uploaded.
                Pending(it.getLong(0), it.getString(1), it.getString(2), it.getInt(3) == 0)
            }.toList()
        }
        /**
         * Resolved at most once per call, and only when an S3 delete is needed.
         */
        val s3 by lazy { s3ClientResolver() }
        pending.forEach { file ->
            try {
                if (file.uploaded && file.s3Url != null) {
                    S3Item.S3URL(file.s3Url).let { s3.deleteObject(it.bucket, it.key) }
                }
                // File.delete returns false for a missing file rather than throwing, so the row
                // still goes.
                file.filePath?.let { File(it).delete() }
                // Removed last, so a failed S3 delete keeps the row for retry.
                db.delete(TABLE, "_id = ?", arrayOf(file.id.toString()))
            } catch (e: Exception) {
                Timber.e(e, "Could not delete personal file ${file.id}")
            }
        }
    }

    companion object {
        private const val TABLE = "table_personal_file"
    }
}
