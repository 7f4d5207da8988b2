/*
 * Calls the ConnectivityManager callbacks that Robolectric records and counts WorkManager's
 * "velrifen_data_sync" unique work to see when a sync is enqueued. It then checks
 * WatchNetworkStateSync's reported value after a second network takes over from a lost one. The
 * user is signed in and the fresh installation is marked complete before any callback runs.
 */
package com.velrifen.helper.sync.sync.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.testsupport.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The watch the Application registers: a network coming back after a loss schedules a sync. */
@RunWith(RobolectricTestRunner::class)
class WatchNetworkStateSyncTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started when the test object is built and stopped in tearDown.
     */
    private val standIns = StandIns.start(context)

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun networkLostThenBackSchedulesOneSync() {
        StandIns.resetWorkManager(context)
        standIns.signIn()
        HelperUtil.setFreshInstallationCompleted()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        fun syncs() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("velrifen_data_sync").get().size
        // A copy of the callbacks registered by this point; later registrations are not called.
        val callbacks = shadowOf(cm).networkCallbacks.toList()

        // onAvailable with no loss before it enqueues nothing.
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(0, syncs())
        callbacks.forEach { it.onLost(network) }
        // Two onAvailable calls after one loss still leave a single unique work entry.
        callbacks.forEach { it.onAvailable(network) }
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(1, syncs())

        val cellular = ShadowNetwork.newInstance(network.netId + 1) // Wi-Fi drops while cellular stays up
        // The second network becomes available before the first is lost.
        callbacks.forEach { it.onAvailable(cellular); it.onLost(network) }
        // Runs the main looper so values posted to the LiveData are applied.
        shadowOf(Looper.getMainLooper()).idle()
        // Losing one network while another is up still reports true.
        assertEquals(true, WatchNetworkStateSync.listenForNetwork().value)
    }
}
