/*
 * Keeps one registered function for setting up a main app bar and forwards calls to it;
 * registration must happen before any initialize call.
 */
package com.velrifen.helper.Activities.hierarchy

import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentManager

object HierarchyAppBarManager {

    private var appBarInitializeDelegate: ((context: Context, view: View, sectionId: Int, fragmentManager: FragmentManager) -> Unit)? = null

    @JvmStatic
    fun registerAppBarDelegate(delegate: (context: Context, view: View, sectionId: Int, fragmentManager: FragmentManager) -> Unit) {
        // A later registration replaces the earlier one.
        this.appBarInitializeDelegate = delegate
    }

    fun initializeMainAppBar(context: Context, view: View, sectionId: Int, fragmentManager: FragmentManager) {
        val appBarDelegate = this.appBarInitializeDelegate ?: throw IllegalStateException("You must first register a delegate")
        appBarDelegate(context, view, sectionId, fragmentManager)
    }
}
