package com.velrifen.storyslabandroid.activities.home

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.velrifen.helper.dialogs.SearchDialogFragment
import com.velrifen.helper.myfiles.MyFilesFragment
import com.velrifen.helper.views.sync.SyncDialogFragment
import com.velrifen.storyslabandroid.R

/** The home screen's app bar (the HierarchyAppBarManager delegate): My Files, sync and search. */
object HomeAppBar {

    fun initialize(context: Context, view: View, sectionId: Int, fragmentManager: FragmentManager) {
        val toolbar = view as Toolbar
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.menu_home)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_my_files -> MyFilesFragment().show(fragmentManager, "my_files")
                R.id.action_sync -> SyncDialogFragment().show(fragmentManager, "sync")
                R.id.action_search -> SearchDialogFragment.newInstance(false).show(fragmentManager, "search")
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
    }
}
