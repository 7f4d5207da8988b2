/*
 * Checks two parts of the sync. The first is how VelriFenSyncHelper's private mapWorkInfo turns a
 * list of WorkManager WorkInfo entries into a pair of the reported WorkInfo and a SyncUpdate. The
 * second is how SearchTermsSyncHelper pages search terms from a supplied fetch function into the
 * database and records its last successful sync time. mapWorkInfo is reached through reflection
 * and fed WorkInfo objects built by hand with the worker's progress keys. The paging tests serve a
 * fixed list of seven terms, three per page.
 */
package com.velrifen.helper.sync

import android.content.Context
import android.database.DatabaseUtils
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.WorkInfo
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.models.SearchTerm
import com.velrifen.helper.sync.VelriFenSyncHelper.SyncUpdate
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.INSTALL_COMPLETED
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.KEY_COMPLETED_DOWNLOADS
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.KEY_TOTAL_DOWNLOADS
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.KEY_WORKER_DL_ESTIMATION
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.KEY_WORKER_PROGRESS_PERCENTAGE
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.KEY_WORKER_STATE_ENUM
import com.velrifen.helper.sync.VelriFenSyncWorker.Companion.NO_ETA_AVAILABLE
import com.velrifen.helper.sync.models.SearchTermsResponse
import com.velrifen.helper.sync.sync.VelriFenSyncState
import com.velrifen.helper.sync.sync.searchterms.SearchTermsSyncHelper
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Invokes the private mapWorkInfo on the VelriFenSyncHelper object through reflection, so a
     * renamed method or a changed parameter type fails only at run time with
     * NoSuchMethodException. The cast is unchecked because invoke returns Any.
     */
    @Suppress("UNCHECKED_CAST")
    private fun map(vararg infos: WorkInfo) = VelriFenSyncHelper::class.java.getDeclaredMethod("mapWorkInfo", List::class.java)
            .apply { isAccessible = true }.invoke(VelriFenSyncHelper, infos.toList()) as Pair<WorkInfo?, SyncUpdate>

    /**
     * Builds a WorkInfo with a random id, no tags and empty output data. Its progress data always
     * holds 3 of 9 downloads, 0.3 progress and INSTALL_COMPLETED true, while the sync state
     * string, the WorkManager state and the ETA vary; the final 0 is the run attempt count.
     */
    private fun info(state: WorkInfo.State, syncState: String, eta: Long = NO_ETA_AVAILABLE) = WorkInfo(UUID.randomUUID(), state,
            emptySet(), Data.EMPTY, Data.Builder().putString(KEY_WORKER_STATE_ENUM, syncState).putInt(KEY_COMPLETED_DOWNLOADS, 3)
            .putInt(KEY_TOTAL_DOWNLOADS, 9).putFloat(KEY_WORKER_PROGRESS_PERCENTAGE, 0.3f).putLong(KEY_WORKER_DL_ESTIMATION, eta)
            .putBoolean(INSTALL_COMPLETED, true).build(), 0)

    @Test
    fun mapWorkInfoReportsOnlyQueuedOrRunningWork() {
        // An empty list gives no WorkInfo and an IDLE update with default values.
        assertEquals(null to SyncUpdate(VelriFenSyncState.IDLE), map())
        val running = info(WorkInfo.State.RUNNING, "DOWNLOADING")
        // RUNNING work reports all progress values as stored, and an ETA of NO_ETA_AVAILABLE comes
        // out as null.
        assertEquals(running to SyncUpdate(VelriFenSyncState.DOWNLOADING, 3, 9, 0.3f, null, true, false), map(running))
        val completed = info(WorkInfo.State.ENQUEUED, "COMPLETED", 5000)
        // ENQUEUED work is reported too, and an ETA of 5000 is passed through unchanged.
        assertEquals(completed to SyncUpdate(VelriFenSyncState.COMPLETED, 3, 9, 0.3f, 5000, true, true), map(completed))
        val finished = info(WorkInfo.State.SUCCEEDED, "COMPLETED")
        // SUCCEEDED work is still returned as the first element, but its update falls back to IDLE
        // with defaults.
        assertEquals(finished to SyncUpdate(VelriFenSyncState.IDLE), map(finished))
        // A RUNNING entry whose state string is PAUSED gives no WorkInfo and a FAILURE update.
        assertEquals(null to SyncUpdate(VelriFenSyncState.FAILURE), map(info(WorkInfo.State.RUNNING, "PAUSED")))
    }

    /**
     * Seven terms with ids "101" to "107".
     */
    private val terms = (1..7).map { SearchTerm("10$it", "term $it") }

    /**
     * Returns up to three terms from offset on; the has-more flag holds while offset plus page
     * size is below 7. Offset 6 gives one term, and 6 + 1 = 7 is not below 7, so paging stops
     * there.
     */
    private fun page(offset: Int) = terms.drop(offset).take(3).let { SearchTermsResponse(true, SearchTermsResponse.Data(it, offset + it.size < terms.size)) }

    @Test
    fun searchTermsArePagedToTheEndThenTimed() {
        val helper = SearchTermsSyncHelper(context)
        val offsets = mutableListOf<Int>()
        // The fetch function records each offset it is asked for; blockingAwait holds the test
        // until the Completable ends.
        helper.downloadSearchTerms { offset -> offsets += offset; page(offset) }.blockingAwait()
        // Each next offset advances by the size of the page before it: 0, then 3, then 6.
        assertEquals(listOf(0, 3, 6), offsets)
        assertEquals(7L, DatabaseUtils.queryNumEntries(VelriFenDatabaseHelper.getInstance(context).readableDatabase, "table_search_term"))
        // The last sync time is in seconds and must fall within two seconds of now.
        assertTrue(System.currentTimeMillis() / 1000 - helper.getLastSuccessfulSearchSync() in 0..2)
    }

    @Test
    fun failedSearchTermsPageKeepsTheLastSyncTime() {
        val helper = SearchTermsSyncHelper(context)
        // The first page succeeds and the second throws; blockingGet returns the Completable's
        // error instead of throwing it.
        val error = helper.downloadSearchTerms { offset -> if (offset > 0) throw IOException("CMS down") else page(offset) }.blockingGet()
        assertTrue(error is IOException)
        // The time stays 0 even though one page was stored, because the run as a whole failed.
        assertEquals(0, helper.getLastSuccessfulSearchSync())
    }
}
