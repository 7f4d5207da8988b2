package com.velrifen.storyslabandroid.activities.update

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.databinding.Observable
import androidx.work.WorkManager
import com.velrifen.helper.Activities.VelriFenBaseActivity
import com.velrifen.storyslabandroid.R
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

/** The update screen as the user meets it after signing in. */
@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {

    private val standIns = StandIns.start()
    private val activity by lazy {
        StandIns.resetWorkManager()
        standIns.signIn()
        Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
    }
    private val section by lazy { activity.findViewById<View>(R.id.update_download_section) }

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun downloadOnlineShowsSyncProgressUntilHomeOpens() {
        assertEquals(View.GONE, section.visibility)
        val statuses = mutableListOf<String>()
        val status = activity.findViewById<TextView>(R.id.update_status)
        // Records the status text at every change, because the text at the end alone would not
        // show that Downloading was passed through.
        activity.presenter.downloadStatus.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, propertyId: Int) { statuses += status.text.toString() }
        })
        activity.findViewById<View>(R.id.update_download_button).performClick()
        assertEquals(View.VISIBLE, section.visibility)
        assertEquals("Syncing available content", status.text.toString())

        val app = shadowOf(activity.application)
        // nextStartedActivity is consumed when read, so home keeps the first intent found while
        // waitFor runs the looper.
        var home = app.nextStartedActivity
        StandIns.waitFor { home = home ?: app.nextStartedActivity; home != null }
        assertTrue(statuses.toString(), statuses.containsAll(listOf("Downloading", "Completed")))
        assertEquals(HomeActivity::class.java.name, home!!.component!!.className)
        assertTrue(home!!.getBooleanExtra(VelriFenBaseActivity.SYNC_DOWNLOAD_NOTIFICATION, false))
    }

    @Test
    fun downloadOfflineAsksToConnect() {
        // With no active network info, the app sees no connection when the button is clicked.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.update_download_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Connect to the internet to download content", snackbar.text.toString())
        assertEquals(View.GONE, section.visibility)
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("velrifen_data_sync").get().isEmpty())
    }
}
