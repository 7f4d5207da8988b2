/*
 * Fills a toolbar with the home menu and routes its items: My Files, sync and search open as
 * dialog fragments on the given manager, and language opens a single-choice dialog.
 */
package com.velrifen.storyslabandroid.activities.home

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velrifen.helper.dialogs.SearchDialogFragment
import com.velrifen.helper.myfiles.MyFilesFragment
import com.velrifen.helper.translation.UserTranslationsManager
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.views.sync.SyncDialogFragment
import com.velrifen.storyslabandroid.R

/** The home screen's app bar (the HierarchyAppBarManager delegate): My Files, sync, search and language. */
object HomeAppBar {

    fun initialize(context: Context, view: View, sectionId: Int, fragmentManager: FragmentManager) {
        val toolbar = view as Toolbar
        // Clearing first keeps repeated initialize calls on the same toolbar from stacking
        // duplicate items.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.menu_home)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_my_files -> MyFilesFragment().show(fragmentManager, "my_files")
                R.id.action_sync -> SyncDialogFragment().show(fragmentManager, "sync")
                R.id.action_search -> SearchDialogFragment.newInstance(false).show(fragmentManager, "search")
                R.id.action_language -> chooseLanguage(context)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
    }

    /**
     * The content languages, the preferred one checked: a choice becomes the preference and is
     * announced ("InterfaceLanguageChanged") so lists on screen rebind in it.
     */
    private fun chooseLanguage(context: Context) {
        // Needs HelperUtil.appContext, which VelriFenApplication.onCreate sets; read before that,
        // the cast fails.
        val manager = UserTranslationsManager.getInstance(HelperUtil.appContext as Application)
        val languages = manager.getSavedContentLanguges()
        AlertDialog.Builder(context)
            .setTitle(R.string.action_language)
            .setSingleChoiceItems(languages.map { it.name }.toTypedArray(),
                languages.indexOfFirst { it.code == manager.preferredLocaleCode }) { dialog, which ->
                val code = languages[which].code ?: return@setSingleChoiceItems
                manager.setLocalePreference(code)
                // Listeners read the new code from the "LanguageCode" extra.
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("InterfaceLanguageChanged").putExtra("LanguageCode", code))
                dialog.dismiss()
            }
            .show()
    }
}
