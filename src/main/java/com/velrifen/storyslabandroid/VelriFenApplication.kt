/*
 * Sets up process-wide state once at start, in this order: HelperUtil.appContext, a debug log
 * tree, an auth observer on the process lifecycle, the network watch for sync, and the home app
 * bar delegate.
 */
package com.velrifen.storyslabandroid

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.velrifen.helper.Activities.hierarchy.HierarchyAppBarManager
import com.velrifen.helper.auth.AuthLifecycleObserver
import com.velrifen.helper.sync.sync.network.WatchNetworkStateSync
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.storyslabandroid.activities.home.HomeAppBar
import timber.log.Timber

/** The app's start: wires the helper library and gives WorkManager its configuration on demand. */
class VelriFenApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        HelperUtil.appContext = this
        // Plants only when no tree exists, so a second onCreate in the same process does not log
        // every line twice.
        if (Timber.forest().isEmpty()) Timber.plant(Timber.DebugTree())
        ProcessLifecycleOwner.get().lifecycle.addObserver(AuthLifecycleObserver(this))
        WatchNetworkStateSync.watchForNetworkConnection(this)
        // HomeAppBar.initialize takes (context, view, section id, fragment manager), the delegate
        // shape HierarchyAppBarManager accepts.
        HierarchyAppBarManager.registerAppBarDelegate(HomeAppBar::initialize)
    }

    /**
     * Builds a fresh default Configuration on every read.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
