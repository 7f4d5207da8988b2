/*
 * Drives the My Files screen of HomeActivity under Robolectric against a seeded database. setUp
 * empties both file tables and refills the content file table. It also stores a live user and an
 * application with my_files_enabled, and resets SelectedSectionStore so each test opens on INFO
 * with no previous section. open() builds the activity, fires the app bar's My Files action, and
 * lets the main looper run. Each click also idles the looper so the fragment redraws before the
 * tests read header text, icon backgrounds, adapter items, sync status text and container
 * visibility.
 */
package com.velrifen.helper.myfiles

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.contentValuesOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velrifen.helper.R
import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.models.User
import com.velrifen.helper.myfiles.personal.PersonalFile
import com.velrifen.helper.myfiles.personal.PersonalFileDAO
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import com.velrifen.testsupport.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** My Files as the home screen's app bar opens it. */
@RunWith(RobolectricTestRunner::class)
class MyFilesFragmentTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each use fetches the writable database again from
     * the helper singleton.
     */
    private val db get() = VelriFenDatabaseHelper.getInstance(ctx).writableDatabase
    private lateinit var activity: AppCompatActivity
    /**
     * Order matters: index i here is paired with the i-th expected section in
     * eachSectionShowsHeaderHighlightsIconAndListsFiles. help_icon comes last and is never clicked
     * there.
     */
    private val icons = listOf(R.id.personal_files_icon, R.id.img_fav_icon, R.id.recently_viewed_icon,
        R.id.most_accessed_icon, R.id.popular_icon, R.id.help_icon)

    @Before
    fun setUp() {
        // Both tables are cleared so that rows left by an earlier test cannot change the lists
        // asserted below.
        db.delete("table_content_file", null, null)
        db.delete("table_personal_file", null, null)
        // name, bookmarked, user count, app count, last accessed
        listOf(listOf("Alpha", 1, 0, 5, 100), listOf("Beta", 0, 3, 1, 300), listOf("Gamma", 1, 7, 0, 0),
            listOf("Delta", 0, 1, 9, 200)).forEachIndexed { i, f ->
            db.insert("table_content_file", null, contentValuesOf("_id" to i + 1, "readable_name" to f[0],
                "mime_type" to "MIMFileTypePDF", "bookmarked" to f[1], "user_trending_count" to f[2],
                "app_trending_count" to f[3], "last_accessed" to f[4]))
        }
        // User id 7 matches the "personal/7/" path used by personalFile and the upload check. The
        // inbound address is what infoExpandsTheNavigation looks for in the info text.
        User.storeAsLiveUser(Gson().fromJson("""{"id":"7","user_inbound_email_address":"dana@in.test"}""", User::class.java))
        ApplicationModel.setCurrentApplication(Gson().fromJson("""{"id":"3","my_files_enabled":true}""", ApplicationModel::class.java))
        // Resets the static section store so the screen opens on INFO and back navigation has no
        // earlier section from another test.
        SelectedSectionStore.selectedSection = MyFilesSection.INFO
        SelectedSectionStore.previousSelected = null
    }

    /**
     * Writes a real file in filesDir plus a matching personal-file row. A pending value of 1 gives
     * the "Not synced" state that the sync test starts from.
     */
    private fun personalFile(pending: Int): File {
        val file = File(ctx.filesDir, "notes.txt").apply { writeText("my notes") }
        db.insert("table_personal_file", null, contentValuesOf("file_path" to file.path, "file_name" to file.name,
            "s3_url" to "s3://personal/7/notes.txt", "pending_upload" to pending))
        return file
    }

    /**
     * Advances the main looper by 100 ms and runs whatever is due, so posted UI work finishes
     * before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun open() {
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens My Files through the same menu action the app bar uses, rather than attaching the
        // fragment directly.
        activity.findViewById<Toolbar>(R.id.home_toolbar).menu.performIdentifierAction(R.id.action_my_files, 0)
        idle()
    }

    private fun v(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = (v(id) as TextView).text.toString()
    private fun click(id: Int) {
        v(id).performClick(); idle()
    }

    @Test
    fun eachSectionShowsHeaderHighlightsIconAndListsFiles() {
        personalFile(0)
        open()
        // Worked from the seed rows: Favorites lists Alpha and Gamma, the two bookmarked rows.
        // Recently Viewed orders last_accessed 300, 200, 100, giving Beta, Delta, Alpha. Most
        // Accessed orders user counts 7, 3, 1, giving Gamma, Beta, Delta. Popular orders app
        // counts 9, 5, 1, giving Delta, Alpha, Beta. In the last three lists the row with 0 is
        // absent.
        listOf("Private Files" to listOf("notes.txt"), "Favorites" to listOf("Alpha", "Gamma"),
            "Recently Viewed" to listOf("Beta", "Delta", "Alpha"), "Most Accessed" to listOf("Gamma", "Beta", "Delta"),
            "Popular" to listOf("Delta", "Alpha", "Beta")).forEachIndexed { i, (header, files) ->
            click(icons[i])
            assertEquals(header, text(R.id.my_files_header_text))
            // The selected icon must carry the fragment's shared navHighlight drawable itself
            // (assertSame). Every other icon must have a colour-0 background.
            assertSame(MyFilesFragment.navHighlight, v(icons[i]).background)
            icons.filter { it != icons[i] }.forEach { assertEquals(0, (v(it).background as ColorDrawable).color) }
            // Items may be ContentFile or PersonalFile, so each name comes from readableName or,
            // failing that, fileName.
            val items = ((v(R.id.my_files_list) as RecyclerView).adapter as ContentItemRecyclerAdapter<*, *>).getContentItems()
            assertEquals(files, items.map { (it as? ContentFile)?.readableName ?: (it as PersonalFile).fileName })
        }
        // The loop ends on Popular, which has files, so the no-results view stays hidden.
        assertEquals(View.GONE, v(R.id.no_results_container).visibility)
    }

    @Test
    fun backReturnsToPreviousSection() {
        open()
        // Two section changes followed by back must restore the first of them, Favorites, not
        // INFO.
        click(R.id.img_fav_icon)
        click(R.id.recently_viewed_icon)
        click(R.id.my_files_back_button)
        assertEquals("Favorites", text(R.id.my_files_header_text))
    }

    @Test
    fun infoExpandsTheNavigation() {
        // The stored section is POPULAR here, so the info text starts hidden. The help icon must
        // then show it and hide the section view.
        SelectedSectionStore.selectedSection = MyFilesSection.POPULAR
        open()
        assertEquals(View.GONE, v(R.id.my_files_info_text).visibility)
        click(R.id.help_icon)
        assertEquals(View.VISIBLE, v(R.id.my_files_info_text).visibility)
        assertEquals(View.GONE, v(R.id.my_files_section).visibility)
        assertTrue(text(R.id.my_files_info_text).contains("dana@in.test"))
    }

    @Test
    fun emptyPersonalListShowsNoResults() {
        // No personal-file row is inserted in this test, so Private Files has nothing to list.
        open()
        click(R.id.personal_files_icon)
        assertEquals(View.VISIBLE, v(R.id.no_results_container).visibility)
    }

    @Test
    fun startSyncUploadsPendingPersonalFileAndStatusFollows() {
        val standIns = StandIns.start(ctx)
        personalFile(1)
        open()
        click(R.id.personal_files_icon)
        // With pending_upload set to 1 the status reads "Not synced". Pressing sync changes it at
        // once, and waitFor then polls until the uploading text is replaced.
        assertEquals("Not synced", text(R.id.my_files_sync_text))
        click(R.id.my_files_sync_button)
        assertEquals("Uploading files…", text(R.id.my_files_sync_text))
        StandIns.waitFor { text(R.id.my_files_sync_text) != "Uploading files…" }
        assertEquals("All files uploaded", text(R.id.my_files_sync_text))
        assertEquals("my notes", String(standIns.s3.objects["personal/7/notes.txt"]!!))
        assertTrue(PersonalFileDAO.getPendingUploads(ctx).isEmpty())
        standIns.stop()
    }
}
