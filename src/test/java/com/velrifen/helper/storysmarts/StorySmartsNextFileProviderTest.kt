/*
 * Checks how StorySmartsNextFileProvider picks the file that follows a given one, using entries
 * written through StorySmartsDatabaseHelper. setUp inserts content files 1 to 4 directly into the
 * content file table. Each test writes entries inside insertNewStorySmartsEntries and reads them
 * back through findNextFile and getNextContent.
 */
package com.velrifen.helper.storysmarts

import android.content.Context
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.utilities.HelperUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorySmartsNextFileProviderTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the provider is created on first use inside a test, after setUp has inserted the
     * files.
     */
    private val provider by lazy { StorySmartsNextFileProvider(context) }

    @Before
    fun setUp() {
        HelperUtil.appContext = context
        val db = VelriFenDatabaseHelper.getInstance(context).writableDatabase
        listOf(1L, 2L, 3L, 4L).forEach {
            db.insert(VelriFenDatabaseHelper.TABLE_CONTENT_FILE, null,
                contentValuesOf("_id" to it, "readable_name" to "File $it", "file_name" to "f$it.pdf"))
        }
    }

    @Test
    fun nextContentFollowsTheLowestWeightEntryToAnExistingFile() {
        StorySmartsDatabaseHelper(context).insertNewStorySmartsEntries {
            // For file 1 the targets 2, 3 and 99 weigh 0.5, 0.2 and 0.1. Target 99 has no content
            // file row, so the lowest remaining entry, 3 at 0.2, decides the result.
            insertStorySmartsEntry(0, 1, 2, 0.5f)
            insertStorySmartsEntry(1, 1, 3, 0.2f)
            insertStorySmartsEntry(2, 1, 99, 0.1f) // no content file 99: dropped by the join
            insertStorySmartsEntry(3, 4, 4, 0.1f)
            insertStorySmartsEntry(4, 4, 2, 0.9f)
        }

        val next = provider.getNextContent(1)
        assertEquals("3", (next as StorySmartsNextContent.Valid).contentFile.id)
        assertEquals("File 3", next.contentFile.readableName)
        // The best entry of file 4 points back at it.
        assertEquals(StorySmartsDatabaseHelper.SAME_FILE_FOUND, StorySmartsDatabaseHelper(context).findNextFile(4))
        assertEquals(StorySmartsNextContent.NoContent, provider.getNextContent(4))
        // No entry for file 2.
        assertEquals(StorySmartsNextContent.NoContent, provider.getNextContent(2))
    }

    @Test
    fun entriesOfAFailedBlockAreRolledBack() {
        // The block throws after one insert. The exception escapes insertNewStorySmartsEntries and
        // is swallowed here, and the checks below show that the insert did not persist.
        try {
            StorySmartsDatabaseHelper(context).insertNewStorySmartsEntries {
                insertStorySmartsEntry(0, 1, 2, 0.5f)
                throw IllegalStateException("bad csv")
            }
        } catch (e: IllegalStateException) {
        }
        assertEquals(StorySmartsDatabaseHelper.NO_NEXT_FILE, StorySmartsDatabaseHelper(context).findNextFile(1))
        assertTrue(provider.getNextContent(1) is StorySmartsNextContent.NoContent)
    }
}
