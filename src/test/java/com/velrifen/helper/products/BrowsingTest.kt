/*
 * Exercises category and file browsing on the home screen under Robolectric, with content written
 * through SyncModelStoreHelper. content() stores one product, four categories (one under another
 * product), three files and optional translations. home() builds HomeActivity and idles the looper
 * for a second. rows and titles read the first RecyclerView found under the home container. Tests
 * cover ordering and colours, drilling into a category and opening a file, translated labels with
 * their fallbacks, saved content languages, and relabelling after the app bar's Language dialog.
 */
package com.velrifen.helper.products

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velrifen.helper.R
import com.velrifen.helper.fileviewer.VelriFenPsPdfKitActivity
import com.velrifen.helper.models.ApplicationLanguage
import com.velrifen.helper.products.contentfile.ContentFileListFragment
import com.velrifen.helper.sync.models.ContentSyncData
import com.velrifen.helper.sync.sync.modelstore.SyncModelStoreHelper
import com.velrifen.helper.translation.UserTranslationsManager
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.stubs.cms.CmsStandIn
import com.velrifen.storyslabandroid.activities.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        HelperUtil.appContext = app
        // UserTranslationsManager keeps the preferences of the first application it saw.
        UserTranslationsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Parses the JSON into ContentSyncData with Gson and passes it to storeDatabaseModels, which
     * writes it to the database.
     */
    private fun sync(json: String) =
        SyncModelStoreHelper(app).storeDatabaseModels(Gson().fromJson(json, ContentSyncData::class.java))

    /**
     * sort_order decides the list order: 2, 9 and 10 give Two, Nine, Ten, compared as numbers even
     * though they are strings. Category 3 belongs to product 2 and does not appear. Files 101 and
     * 102 are in category 9 and file 103 is in category 2. translations is spliced in unquoted, so
     * callers pass comma-separated JSON objects.
     */
    private fun content(application: String, translations: String = "") = sync("""{"application":$application,
        "products":[{"id":"1","product_name":"Boats"}],
        "categories":[{"id":"10","product_id":"1","category_name":"Ten","sort_order":"10"},
          {"id":"9","product_id":"1","category_name":"Nine","category_description":"d","sort_order":"9"},
          {"id":"2","product_id":"1","category_name":"Two","sort_order":"2"},
          {"id":"3","product_id":"2","category_name":"Other product","sort_order":"3"}],
        "files":[{"id":"101","readable_name":"Photo","s3_url":"s3://b/c9/photo.png","mime_type":"image/png","category_id":"9"},
          {"id":"102","readable_name":"Manual","s3_url":"s3://b/c9/manual.pdf","mime_type":"application/pdf","category_id":"9"},
          {"id":"103","readable_name":"Elsewhere","s3_url":"s3://b/c2/e.pdf","mime_type":"application/pdf","category_id":"2"}],
        "translations":[$translations],
        "languages":[{"code":"eng","name":"English"},{"code":"spa","name":"Spanish"}]}""")

    /**
     * One second of looper time lets the activity, its fragments and their adapters settle before
     * views are read.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { frames() }

    /**
     * Depth-first search that returns the first RecyclerView in the view tree, or null if there is
     * none.
     */
    private fun recycler(v: View): RecyclerView? =
        v as? RecyclerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { recycler(it) }

    /**
     * Rows are the recycler's attached child views, not adapter items.
     */
    private fun rows(a: HomeActivity) = recycler(a.findViewById(com.velrifen.storyslabandroid.R.id.home_container))!!.children.toList()

    private fun titles(a: HomeActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    @Test
    fun categoriesListedInOrderWithApplicationOrResourceColours() {
        content("""{"id":"1","app_item_title_color":"#FF0000","app_item_subtitle_color":"#00FF00","app_card_background_color":"#0000FF"}""")
        // Row 1 is Nine, the category that has a description and therefore a subtitle.
        var row = rows(home()).also { assertEquals(listOf("Two", "Nine", "Ten"), it.map { r -> r.findViewById<TextView>(R.id.tvTitle).text.toString() }) }[1]
        assertEquals(Color.RED, row.findViewById<TextView>(R.id.tvTitle).currentTextColor)
        assertEquals(Color.GREEN, row.findViewById<TextView>(R.id.tvSubTitle).currentTextColor)
        // The hex strings in the application record decide the colours: red title, green subtitle,
        // blue card background.
        assertEquals(Color.BLUE, (row.background as ColorDrawable).color)

        // Storing an application without colour fields must bring back the colour resources. A new
        // HomeActivity is built to show the change.
        sync("""{"application":{"id":"1"}}""")
        row = rows(home())[1]
        assertEquals(ContextCompat.getColor(app, R.color.table_cell_title), row.findViewById<TextView>(R.id.tvTitle).currentTextColor)
        assertEquals(ContextCompat.getColor(app, R.color.table_cell_subtitle), row.findViewById<TextView>(R.id.tvSubTitle).currentTextColor)
        assertEquals(ContextCompat.getColor(app, R.color.table_cell_background), (row.background as ColorDrawable).color)
    }

    @Test
    fun tappingCategoryListsItsFilesAndTappingFileOpensViewer() {
        content("""{"id":"1"}""")
        val a = home()
        // Tapping Nine lists its two files. Manual comes before Photo even though its id is
        // higher, so the order is not by id.
        rows(a)[1].performClick()
        frames()
        assertEquals(listOf("Manual", "Photo"), titles(a))
        // The static FragmentContentFiles list holds the files in the same order as the rows on
        // screen.
        assertEquals(listOf("102", "101"), ContentFileListFragment.FragmentContentFiles!!.map { it.id })

        rows(a)[0].performClick()
        // nextStartedActivity returns the intent Robolectric recorded for the tap on the PDF row.
        // It must target the PDF viewer and carry the file id in contentFileId.
        val started = shadowOf(a).nextStartedActivity
        assertEquals(VelriFenPsPdfKitActivity::class.java.name, started.component!!.className)
        assertEquals("102", started.getStringExtra("contentFileId"))

        // Back leaves the file list and shows the category list again in the same activity.
        a.onBackPressedDispatcher.onBackPressed()
        frames()
        assertEquals(listOf("Two", "Nine", "Ten"), titles(a))
    }

    @Test
    fun labelsUsePreferredLocaleThenDefaultLocaleThenStoredName() {
        // With Spanish preferred, Two uses its spa text "Dos". Nine has only eng, so "Nine (en)"
        // is shown. Ten has only fra, so it falls back to its stored name.
        content("""{"id":"1"}""", """{"content_id":"2","locale_code":"spa","text":"Dos"},
            {"content_id":"2","locale_code":"eng","text":"Two (en)"},{"content_id":"9","locale_code":"eng","text":"Nine (en)"},
            {"content_id":"10","locale_code":"fra","text":"Dix"}""")
        UserTranslationsManager.getInstance(app).setLocalePreference("spa")
        assertEquals(listOf("Dos", "Nine (en)", "Ten"), titles(home()))
    }

    @Test
    fun contentLanguagesAddedRemovedAndSet() {
        content("""{"id":"1"}""")
        val eng = ApplicationLanguage("eng", "English")
        val spa = ApplicationLanguage("spa", "Spanish")
        val fra = ApplicationLanguage("fra", "French")
        val manager = UserTranslationsManager.getInstance(app)
        // The saved list starts as the synced languages in order. Adding appends, removing drops
        // one entry, and setting replaces the whole list. Entries are compared with
        // ApplicationLanguage equality.
        assertEquals(listOf(eng, spa), manager.getSavedContentLanguges())
        manager.addContentLanguage(fra)
        assertEquals(listOf(eng, spa, fra), manager.getSavedContentLanguges())
        manager.removeContentLanguage(spa)
        assertEquals(listOf(eng, fra), manager.getSavedContentLanguges())
        manager.setContentLanguages(listOf(spa))
        assertEquals(listOf(spa), manager.getSavedContentLanguges())
    }

    /** Picks the named language in the home app bar's Language dialog. */
    private fun chooseLanguage(a: HomeActivity, name: String) {
        a.findViewById<Toolbar>(com.velrifen.storyslabandroid.R.id.home_toolbar).menu
            .performIdentifierAction(com.velrifen.storyslabandroid.R.id.action_language, 0)
        // Takes the latest AlertDialog, the one the menu action just opened, and clicks the item
        // whose label matches the given name.
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOf(name))
        frames()
    }

    @Test
    fun languageChosenInTheAppBarRelabelsTheCategoriesOnScreen() {
        sync(CmsStandIn.loadData()["content"].toString())
        val a = home()
        // The same activity must relabel its categories without being rebuilt after each choice.
        chooseLanguage(a, "Deutsch")
        assertEquals(listOf("Anleitungen", "Medien"), titles(a))
        chooseLanguage(a, "English")
        assertEquals(listOf("Guides", "Media"), titles(a))
    }
}
