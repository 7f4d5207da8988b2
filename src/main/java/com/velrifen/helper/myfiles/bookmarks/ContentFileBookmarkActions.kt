/*
 * Writes a content file's bookmarked column as 1 or 0 in the caller's scope on the IO dispatcher.
 */
package com.velrifen.helper.myfiles.bookmarks

import android.content.Context
import androidx.core.content.contentValuesOf
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ContentFileBookmarkActions(private val context: Context) {

    /**
     * Stores the file's bookmark flag (My Files lists the bookmarked files) off the main thread.
     */
    fun toggleBookmark(scope: CoroutineScope, id: String, bookmarked: Boolean): Job = scope.launch(Dispatchers.IO) {
        // Matches by _id, so an unknown id updates no rows without failing. The returned Job lets
        // a caller wait for the write or cancel it.
        VelriFenDatabaseHelper.getInstance(context).writableDatabase.update(
            VelriFenDatabaseHelper.TABLE_CONTENT_FILE, contentValuesOf("bookmarked" to if (bookmarked) 1 else 0), "_id = ?", arrayOf(id)
        )
    }
}
