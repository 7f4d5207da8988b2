package com.velrifen.helper.myfiles.trending

import android.content.Context

import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.myfiles.MyFileItemPresenter

/**
 * Files opened at least once, most opened first, by the count in countColumn: USER (this user,
 * Most Accessed) or APP (everyone in the app, Popular), both stored by TrendUpdater.
 */
class TrendingContentFileAdapter(context: Context, countColumn: String) :
    ContentItemRecyclerAdapter<ContentFile, MyFileItemPresenter>({ MyFileItemPresenter(context) }) {

    init {
        setContentItems(ContentFileDAO.getContentFiles(context, "$countColumn > ?", arrayOf("0"), "$countColumn DESC"))
    }

    companion object {
        const val USER = "user_trending_count"
        const val APP = "app_trending_count"
    }
}
