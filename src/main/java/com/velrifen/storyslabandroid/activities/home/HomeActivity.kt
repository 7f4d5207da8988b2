/*
 * Inflates the home layout, tints the toolbar with actionBarColor and hands it to
 * HierarchyAppBarManager for the home_container section. Only on first creation does it add the
 * products fragment and, if the intent asks, show a short sync-completed snackbar.
 */
package com.velrifen.storyslabandroid.activities.home

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.velrifen.helper.Activities.VelriFenBaseActivity
import com.velrifen.helper.Activities.hierarchy.HierarchyAppBarManager
import com.velrifen.helper.products.container.ProductContainerFragment
import com.velrifen.storyslabandroid.R

/** Home screen: the app bar and the current application's products. */
class HomeActivity : VelriFenBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<Toolbar>(R.id.home_toolbar)
        toolbar.setBackgroundColor(actionBarColor)
        HierarchyAppBarManager.initializeMainAppBar(this, toolbar, R.id.home_container, supportFragmentManager)
        // A recreated activity gets its fragment back from saved state, so this check stops a
        // second products fragment from being added and the snackbar from showing again.
        if (savedInstanceState == null) {
            // Primary navigation, so Back pops the product's own category -> files stack first.
            val products = ProductContainerFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.home_container, products)
                .setPrimaryNavigationFragment(products)
                .commit()
            // The extra defaults to false, so a normal launch shows no snackbar.
            if (intent.getBooleanExtra(SYNC_DOWNLOAD_NOTIFICATION, false)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.sync_completed, Snackbar.LENGTH_SHORT).show()
            }
        }
    }
}
