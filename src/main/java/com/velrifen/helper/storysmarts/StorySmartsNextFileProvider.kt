/*
 * Turns the id from findNextFile into a StorySmartsNextContent by loading the matching content
 * file through ContentFileDAO.
 */
package com.velrifen.helper.storysmarts

import android.content.Context
import com.velrifen.helper.dbagents.ContentFileDAO

class StorySmartsNextFileProvider(private val context: Context) {

    private val databaseHelper = StorySmartsDatabaseHelper(context)

    fun getNextContent(contentId: Long): StorySmartsNextContent? {
        val nextFileId = databaseHelper.findNextFile(contentId)
        // Both sentinels, meaning no link or a link back to the same file, become NoContent. Null
        // is returned only when the DAO lookup yields null.
        return when (nextFileId) {
            StorySmartsDatabaseHelper.NO_NEXT_FILE -> StorySmartsNextContent.NoContent
            StorySmartsDatabaseHelper.SAME_FILE_FOUND -> StorySmartsNextContent.NoContent
            else -> ContentFileDAO.getContentFileForID(context, nextFileId.toString())?.let {
                StorySmartsNextContent.Valid(it)
            }
        }
    }
}
