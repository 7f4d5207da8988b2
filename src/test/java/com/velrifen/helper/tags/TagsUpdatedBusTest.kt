/*
 * Subscribes to TagsUpdatedBus, stores a sync payload with one visible and one hidden tag, and
 * checks that the last emission holds only the visible tag. setUp replaces RxJava's io scheduler
 * and RxAndroid's main scheduler with trampoline, so the work runs on the test thread before the
 * assertions. tearDown resets both so other tests get the default schedulers.
 */
package com.velrifen.helper.tags

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velrifen.helper.sync.models.ContentSync
import com.velrifen.helper.sync.sync.modelstore.SyncModelStoreHelper
import com.velrifen.helper.utilities.HelperUtil
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagsUpdatedBusTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        HelperUtil.appContext = context
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test
    fun storingTagsDeliversTheVisibleOnes() {
        // The subscription comes before the store so the emission it causes is recorded.
        val subscriber = TagsUpdatedBus.listenForTagUpdates(context).test()
        val json = """{"success":true,"data":{"tags":[{"id":1,"name":"Visible","visible":true},{"id":2,"name":"Hidden","visible":false}]}}"""

        SyncModelStoreHelper(context).storeDatabaseModels(Gson().fromJson(json, ContentSync::class.java).data!!)

        val received = subscriber.values()
        // Only the last emission is checked, since others may arrive before the store.
        assertEquals(listOf("Visible"), received.last().map { it.name })
        // The numeric tag id 1 is read back as the string "1".
        assertEquals("1", received.last().single().id)
    }
}
