/*
 * Runs TrendUpdater against the CMS served by StandIns, through SSHttpHelper's retrofit service,
 * then reads each file's user and app trending counts from table_content_file. setUp signs in,
 * inserts files 101 to 104 and gives 104 a user count of 3 beforehand. The two tests compare a
 * successful trends call with a failing one.
 */
package com.velrifen.helper.trends

import android.content.Context
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.utilities.SSHttpHelper
import com.velrifen.testsupport.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trending counts from the CMS stand-in's views (user 7: 101 x5, 103 x2; user 8: 101, 104 x4). */
@RunWith(RobolectricTestRunner::class)
class TrendUpdaterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIns: StandIns
    /**
     * Fetched again on each use from the shared helper instance.
     */
    private val db get() = VelriFenDatabaseHelper.getInstance(context).writableDatabase

    @Before
    fun setUp() {
        standIns = StandIns.start(context)
        standIns.signIn()
        (101..104).forEach { db.insert("table_content_file", null, contentValuesOf("_id" to it, "readable_name" to "f$it")) }
        // 104 has no views of user 7: its earlier user count stays.
        db.update("table_content_file", contentValuesOf("user_trending_count" to 3), "_id = 104", null)
    }

    @After
    fun tearDown() = standIns.stop()

    private fun updateAndReadCounts(): List<String> {
        // runBlocking is needed because updateTrends suspends; the counts are read only after it
        // returns.
        runBlocking { TrendUpdater(SSHttpHelper.getInstance().retrofitService).updateTrends() }
        return db.rawQuery("SELECT _id, user_trending_count, app_trending_count FROM table_content_file ORDER BY _id", null).use {
            // Formats each row as "id:user/app" and stops once the cursor has no more rows.
            generateSequence { if (it.moveToNext()) "${it.getString(0)}:${it.getInt(1)}/${it.getInt(2)}" else null }.toList()
        }
    }

    @Test
    fun trendsAreStoredAsUserAndAppCounts() {
        // 101 gets user 5 and app 5 + 1 = 6. 103 gets 2/2. 104 keeps user 3 and gets app 4. 102
        // has no views and stays 0/0.
        assertEquals(listOf("101:5/6", "102:0/0", "103:2/2", "104:3/4"), updateAndReadCounts())
    }

    @Test
    fun failedTrendsCallLeavesTheCounts() {
        // Making the trends route fail leaves every count as inserted, including 104's user count
        // of 3.
        standIns.cms.failingRoutes += "api/trends"
        assertEquals(listOf("101:0/0", "102:0/0", "103:0/0", "104:3/0"), updateAndReadCounts())
    }
}
