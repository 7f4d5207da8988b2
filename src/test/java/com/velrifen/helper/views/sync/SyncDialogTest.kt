/*
 * Opens the sync dialog from HomeActivity's app bar and follows its title and subtitle through a
 * manual sync and then a network loss. Network changes are applied by calling the callbacks
 * Robolectric recorded for the ConnectivityManager, and the main looper is idled after each action
 * so fragment transactions and posted updates take effect. A TextWatcher records every text shown
 * while the sync runs, because the final text matches the text shown before it.
 */
package com.velrifen.helper.views.sync

import android.net.ConnectivityManager
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.velrifen.helper.R
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import com.velrifen.testsupport.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sync dialog opened from the home screen's app bar, through a sync and a lost network. */
@RunWith(RobolectricTestRunner::class)
class SyncDialogTest {

    /**
     * Started without a context argument, unlike the tests that pass one.
     */
    private val standIns = StandIns.start()

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun showsRunningCompletedAndNoNetworkTexts() {
        // Reset before signing in and before the activity starts.
        StandIns.resetWorkManager()
        standIns.signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val cm = home.getSystemService(ConnectivityManager::class.java)
        // Calls every recorded callback with the current active network: onAvailable when up is
        // true, onLost when it is false.
        fun network(up: Boolean) = shadowOf(cm).networkCallbacks.toList()
            .forEach { if (up) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!) }
        network(true)
        home.findViewById<Toolbar>(R.id.home_toolbar).menu.performIdentifierAction(R.id.action_sync, 0)
        // Commits the dialog's fragment transaction so the "sync" tag can be found.
        shadowOf(Looper.getMainLooper()).idle()
        val view = (home.supportFragmentManager.findFragmentByTag("sync") as DialogFragment).requireView()
        val title = view.findViewById<TextView>(R.id.sync_title)
        val subtitle = view.findViewById<TextView>(R.id.sync_subtitle)
        // Polls until the dialog settles on its idle text.
        StandIns.waitFor { title.text.toString() == "Content is up to date" }
        assertTrue(subtitle.text.startsWith("Last updated "))

        val seen = mutableListOf<String>()
        // Every later change to the title and subtitle is recorded, so the short-lived texts of a
        // running sync can be checked after it ends.
        listOf(title, subtitle).forEach { it.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { seen += s.toString() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        }) }
        view.findViewById<View>(R.id.sync_button).performClick()
        // Waits for the completion text and for the title to return to its idle text.
        StandIns.waitFor { "Sync completed" in seen && title.text.toString() == "Content is up to date" }
        assertTrue(seen.containsAll(listOf("Content is updating", "Syncing with the cloud")))
        // The progress view is hidden again once the sync is over.
        assertEquals(View.GONE, view.findViewById<View>(R.id.sync_progress).visibility)

        network(false)
        // Delivers the updates posted by the lost network before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Connection status unknown", title.text.toString())
        assertEquals("Connect to the internet to sync", subtitle.text.toString())
    }
}
