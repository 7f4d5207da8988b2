package com.velrifen.helper.sync

import android.app.NotificationManager
import android.content.Context
import android.database.DatabaseUtils
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.velrifen.helper.dbagents.ContentCategoryDAO
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.dbagents.HierarchyDAO
import com.velrifen.helper.dbagents.ProductDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.storysmarts.StorySmartsDatabaseHelper
import com.velrifen.helper.sync.notification.SyncNotificationManager
import com.velrifen.helper.sync.sync.SyncProvider
import com.velrifen.helper.sync.sync.VelriFenSyncState
import com.velrifen.helper.sync.sync.error.SyncErrorBus
import com.velrifen.helper.sync.sync.utils.SyncUtils
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.S3Item
import com.velrifen.helper.utilities.S3UploadItem
import com.velrifen.testsupport.StandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sync jobs as the app runs them: WorkManager's worker against the CMS and S3 stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIns: StandIns
    /**
     * Filled by the observer in sync(). JUnit creates a new test instance per test, so each test
     * starts with an empty list.
     */
    private val updates = mutableListOf<VelriFenSyncHelper.SyncUpdate>()

    @Before
    fun setUp() {
        standIns = StandIns.start(context)
        // Resets WorkManager so scheduling in each test starts from a fresh instance.
        StandIns.resetWorkManager(context)
    }

    @After
    fun tearDown() = standIns.stop()

    private fun sync() {
        var finished = false
        // observeForever needs no lifecycle owner. finished turns true once the work state is
        // terminal (succeeded, failed or cancelled); a null info leaves it false.
        VelriFenSyncHelper.listenForDownloadUpdates(context).observeForever { (info, update) ->
            updates += update
            finished = info?.state?.isFinished == true
        }
        VelriFenSyncHelper.scheduleSingleSync(context)
        StandIns.waitFor { finished }
    }

    /**
     * Files, products, categories and hierarchy items still awaiting download. An empty result
     * means every download went through.
     */
    private fun pendingDownloads() = listOf(ContentFileDAO.getDownloadableItems(context), ProductDAO.getDownloadableItems(context),
            ContentCategoryDAO.getDownloadableItems(context), HierarchyDAO.getDownloadableItems(context)).flatten()

    /**
     * Drops the first path segment and resolves the rest under the external files directory, so
     * "velrifen-content/files/x" maps to files/x.
     */
    private fun local(path: String) = File(context.getExternalFilesDir(null), path.substringAfter('/'))

    @Test
    fun fullSyncStoresDownloadsLoadsSmartsAndPagesSearchTerms() {
        standIns.signIn()
        sync()
        assertFalse(HelperUtil.isFreshInstallation())
        standIns.s3.objects.forEach { (path, bytes) -> assertArrayEquals(path, bytes, local(path).readBytes()) }
        assertTrue(pendingDownloads().isEmpty())
        // At least one DOWNLOADING update must report a total equal to the number of S3 objects.
        assertTrue(updates.any { it.state == VelriFenSyncState.DOWNLOADING && it.totalDownloads == standIns.s3.objects.size })
        assertEquals(104L, StorySmartsDatabaseHelper(context).findNextFile(102))
        val db = VelriFenDatabaseHelper.getInstance(context).readableDatabase
        // Seven search terms are stored, and they arrived over three requests to api/search-terms.
        assertEquals(7L, DatabaseUtils.queryNumEntries(db, "table_search_term"))
        assertEquals(3, standIns.cms.received.count { it.first == "api/search-terms" })
        assertFalse(SyncErrorBus.observeErrors().value!!.lastSyncErrored)
    }

    @Test
    fun failedDownloadDoesNotFailTheBatch() {
        standIns.signIn()
        // With one object missing from S3, only that file stays pending. The others still
        // download, the StorySmarts data still loads, and no error is recorded.
        standIns.s3.objects.remove("velrifen-content/files/brochure.pdf")
        sync()
        assertEquals(listOf("brochure.pdf"), pendingDownloads().map { it.s3URL.fileName })
        assertTrue(local("velrifen-content/files/field-photo.png").exists())
        assertEquals(104L, StorySmartsDatabaseHelper(context).findNextFile(102))
        assertFalse(SyncErrorBus.observeErrors().value!!.lastSyncErrored)
    }

    @Test
    fun failedContentCallEndsInFailure() {
        standIns.signIn()
        // A failing api/sync route makes the worker end in FAILURE. It also flags the error bus,
        // leaves the fresh-install flag set, and posts the error notification.
        standIns.cms.failingRoutes += "api/sync"
        sync()
        assertEquals(VelriFenSyncState.FAILURE, VelriFenSyncWorker.syncState)
        assertTrue(SyncErrorBus.observeErrors().value!!.lastSyncErrored)
        assertTrue(HelperUtil.isFreshInstallation())
        val notifications = context.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(notifications).getNotification(SyncNotificationManager.ERROR_NOTIFICATION_ID))
    }

    @Test
    fun unauthenticatedSyncOnlyRecordsCompletion() {
        // For user 99 the CMS receives only api/auth. The last sync date is still set, while the
        // installation stays fresh.
        standIns.signIn("99")
        sync()
        assertTrue(SyncUtils.getLastSyncDate(context).time > 0)
        assertTrue(HelperUtil.isFreshInstallation())
        assertEquals(listOf("api/auth"), standIns.cms.received.map { it.first })
    }

    @Test
    fun uploadSyncPutsFilesIntoS3() {
        standIns.signIn()
        val file = File(context.filesDir, "notes.txt").apply { writeText("Meeting notes") }
        var result: ListenableWorker.Result? = null
        // The result is captured in the subscribe callback, and waitFor polls until it arrives.
        // The object is keyed by the URL without its scheme.
        SyncProvider.getVelriFenUploadSync(context)
                .startSync(listOf(S3UploadItem(file.path, S3Item.S3URL("s3://velrifen-personal/users/7/notes.txt"))))
                .subscribe { r -> result = r }
        StandIns.waitFor { result != null }
        assertArrayEquals(file.readBytes(), standIns.s3.objects["velrifen-personal/users/7/notes.txt"])

        standIns.signIn("99") // the CMS refuses this user its credentials: the upload fails, it does not hang
        var error: Throwable? = null
        // The test passes once the error callback has run, with waitFor given a 10_000 limit for
        // this case.
        SyncProvider.getVelriFenUploadSync(context).startSync(emptyList()).subscribe({}, { error = it })
        StandIns.waitFor(10_000) { error != null }
    }
}
