/*
 * Drives search through a real HomeActivity. search() stores one PDF content file (id 101) with
 * the search terms "brochure" and "overview", taps the toolbar's search item, types the query and
 * returns the results list; the tests then check the list, the empty view and what a result click
 * opens.
 */
package com.velrifen.helper.dialogs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.contentValuesOf
import androidx.fragment.app.DialogFragment
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.SearchTermDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.fileviewer.VelriFenPsPdfKitActivity
import com.velrifen.helper.models.SearchTerm
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Search from the home screen's app bar over the stored search terms. */
@RunWith(RobolectricTestRunner::class)
class SearchDialogFragmentTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own home activity.
     */
    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private lateinit var view: View

    private fun search(query: String): ListView {
        VelriFenDatabaseHelper.getInstance(home).writableDatabase.insert("table_content_file", null,
            contentValuesOf("_id" to 101, "readable_name" to "Product Brochure", "mime_type" to "MIMFileTypePDF"))
        // The terms belong to file 101; neither appears in its name "Product Brochure".
        SearchTermDAO.storeBatch(home, listOf(SearchTerm("101", "brochure"), SearchTerm("101", "overview")))
        home.findViewById<Toolbar>(R.id.home_toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        // Lets the pending fragment transaction run so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // "search" is the tag HomeAppBar shows the dialog under.
        view = (home.supportFragmentManager.findFragmentByTag("search") as DialogFragment).requireView()
        view.findViewById<EditText>(R.id.search_input).setText(query)
        return view.findViewById<ListView>(R.id.search_results)
    }

    @Test
    fun foundFileOpensInItsViewer() {
        // fromSearch is static and outlives a test, so it is reset first; the last assertion then
        // proves the click set it.
        SearchDialogFragment.fromSearch = false
        // "overv" is a prefix of the term "overview" but not part of the name, so the match can
        // only come from the stored terms.
        val results = search("overv")
        assertEquals(View.GONE, view.findViewById<View>(R.id.search_empty).visibility)
        assertEquals(listOf("Product Brochure"), (0 until results.count).map { results.getItemAtPosition(it) })
        shadowOf(results).performItemClick(0)
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(VelriFenPsPdfKitActivity::class.java.name, opened.component!!.className)
        assertEquals("101", opened.getStringExtra("contentFileId"))
        assertTrue(SearchDialogFragment.fromSearch)
    }

    @Test
    fun searchWithoutMatchShowsNoResults() {
        // "pump" starts neither "brochure" nor "overview", so the list is empty and the empty view
        // shows.
        val results = search("pump")
        assertEquals(0, results.count)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.search_empty).visibility)
    }
}
