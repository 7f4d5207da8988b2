/*
 * Lists the content files whose bookmarked column is 1, sorted by readable_name, with each row
 * shown through a MyFileItemPresenter.
 */
package com.velrifen.helper.myfiles.bookmarks

import android.content.Context

import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.myfiles.MyFileItemPresenter

/**
 * The bookmarked files, by name.
 */
class MyFilesBookmarksAdapter(context: Context) :
    ContentItemRecyclerAdapter<ContentFile, MyFileItemPresenter>({ MyFileItemPresenter(context) }) {

    init {
        // Loaded once, so a bookmark toggled later appears only in a new adapter.
        setContentItems(ContentFileDAO.getContentFiles(context, "bookmarked = ?", arrayOf("1"), "readable_name"))
    }
}
