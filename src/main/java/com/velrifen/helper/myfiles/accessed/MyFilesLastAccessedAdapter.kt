/*
 * Lists the content files whose last_accessed value is above zero, most recent first, with each
 * row shown through a MyFileItemPresenter.
 */
package com.velrifen.helper.myfiles.accessed

import android.content.Context

import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.myfiles.MyFileItemPresenter

/**
 * The files opened before, last opened first.
 */
class MyFilesLastAccessedAdapter(context: Context) :
    ContentItemRecyclerAdapter<ContentFile, MyFileItemPresenter>({ MyFileItemPresenter(context) }) {

    init {
        // The query runs once, at construction, so files opened later appear only in a new
        // adapter.
        setContentItems(ContentFileDAO.getContentFiles(context, "last_accessed > ?", arrayOf("0"), "last_accessed DESC"))
    }
}
