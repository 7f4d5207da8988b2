/*
 * Stores one ContentSync payload, parsed by Gson from JSON text, through SyncModelStoreHelper, and
 * reads it back through the DAO objects and ApplicationModel. store() fixes one application,
 * product, category, room and hierarchy and takes only the files array as a parameter, so each
 * test varies just the files. The second test stores twice, with local changes to the rows in
 * between, to check which download flags and local columns a later sync keeps. HelperUtil receives
 * the Robolectric context before each test.
 */
package com.velrifen.helper.sync.sync.modelstore

import android.content.Context
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velrifen.helper.dbagents.ContentCategoryDAO
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.dbagents.HierarchyDAO
import com.velrifen.helper.dbagents.ProductDAO
import com.velrifen.helper.dbagents.RoomDAO
import com.velrifen.helper.dbagents.VelriFenDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.sync.models.ContentSync
import com.velrifen.helper.utilities.HelperUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncModelStoreHelperTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val s3 = "http://127.0.0.1:8081/content"

    @Before
    fun setUp() {
        HelperUtil.appContext = context
    }

    /**
     * Parses the payload's data object, and data!! throws if the JSON has none. Some ids and
     * numbers arrive as strings (product_id "1", sort_order "2"), and category 10 is the one the
     * files point at through category_id "10".
     */
    private fun store(files: String) = SyncModelStoreHelper(context).storeDatabaseModels(Gson().fromJson("""{"success":true,"data":{
        "application":{"id":7,"storysmarts_url":"$s3/smarts/s.csv","thumbnail_enabled":true,"app_item_title_color":"#112233"},
        "products":[{"id":1,"product_name":"Pumps","product_thumb":"$s3/thumbs/p1.png"}],
        "categories":[{"id":10,"product_id":"1","category_name":"Manuals","category_description":"All manuals","sort_order":"2"}],
        "files":[$files],
        "rooms":[{"id":5,"button_title":"Lobby"}],
        "hierarchies":[{"id":3,"name":"Top","image":"$s3/h/top.png"}]}}""", ContentSync::class.java).data!!)

    /**
     * One PDF entry in category 10, shareable, with its URL under the files path.
     */
    private fun file(id: Int, url: String) =
        """{"id":$id,"readable_name":"Manual $id","file_name":"m$id.pdf","s3_url":"$s3/files/$url","mime_type":"application/pdf","sharable":true,"category_id":"10"}"""

    /**
     * URLs the content file DAO currently flags as still to download.
     */
    private fun downloadUrls() = ContentFileDAO.getDownloadableItems(context).map { it.url }

    @Test
    fun storedModelsAreReadBackByTheDaos() {
        store(file(100, "m100.pdf"))

        val stored = ContentFileDAO.getContentFileForID(context, "100")!!
        assertEquals("Manual 100", stored.readableName)
        assertEquals(ContentFile.MIMFileType.MIMFileTypePDF, stored.mimType)
        assertTrue(stored.isSharable)
        // The local path mirrors the URL's key, files/m100.pdf, under the app's external files
        // directory.
        assertEquals("${context.getExternalFilesDir(null)}/files/m100.pdf", stored.getAbsolutePath(context))
        assertEquals(listOf(stored), ContentFileDAO.getContentFilesForCategory(context, "10"))
        assertEquals("Manuals", ContentCategoryDAO.getCategoryForId(context, "10")!!.categoryName)
        // The string sort_order is stored as the category's order.
        assertEquals("2", ContentCategoryDAO.getCategoriesForProduct(context, "1").single().order)
        assertEquals("Pumps", ProductDAO.getProductForId(context, "1")!!.productName)
        assertEquals("Lobby", RoomDAO.getRoomForId(context, "5")!!.buttonTitle)
        // The product and hierarchy images are flagged for download.
        assertEquals(listOf("$s3/thumbs/p1.png"), ProductDAO.getDownloadableItems(context).map { it.url })
        assertEquals(listOf("$s3/h/top.png"), HierarchyDAO.getDownloadableItems(context).map { it.url })
        // The category has no image URL, so it contributes no download items.
        assertTrue(ContentCategoryDAO.getDownloadableItems(context).isEmpty())
        assertEquals(listOf("$s3/files/m100.pdf"), downloadUrls())
        val item = ContentFileDAO.getDownloadableItems(context).single()
        assertEquals("content" to "files/m100.pdf", item.s3URL.bucket to item.s3URL.key)

        val application = ApplicationModel.getCurrentApplication()
        // The numeric application id 7 is read back as the string "7".
        assertEquals("7", application.id)
        assertEquals("$s3/smarts/s.csv", application.storysmartsUrl)
        assertTrue(application.thumbnailEnabled)
        assertEquals("#112233", application.appItemTitleColor)
    }

    @Test
    fun anotherSyncFlagsOnlyNewOrChangedUrlsAndKeepsLocalColumns() {
        // The first sync stores files 100, 101 and 102, all flagged for download.
        store(file(100, "m100.pdf") + "," + file(101, "m101.pdf") + "," + file(102, "m102.pdf"))
        // The downloader clears the flags of what it fetched; the user bookmarks 101.
        listOf(100L, 101L).forEach {
            VelriFenDAO.update(context, ContentFileDAO.TABLE, contentValuesOf("needs_download" to "FALSE"), "_id", it)
        }
        VelriFenDAO.update(context, ContentFileDAO.TABLE, contentValuesOf("bookmarked" to 1), "_id", "101")

        // The second sync drops 100, gives 101 a new URL, keeps 102 unchanged and adds 103.
        store(file(101, "m101-v2.pdf") + "," + file(102, "m102.pdf") + "," + file(103, "m103.pdf"))

        // A file missing from the newer payload is removed.
        assertNull(ContentFileDAO.getContentFileForID(context, "100"))
        // The bookmark set locally survives the re-store of a row whose URL changed.
        assertTrue(ContentFileDAO.getContentFileForID(context, "101")!!.bookmarked)
        // 101 changed, 102 never downloaded, 103 is new; sorted as the sync sorts them.
        assertEquals(listOf("$s3/files/m101-v2.pdf", "$s3/files/m102.pdf", "$s3/files/m103.pdf"), downloadUrls().sorted())
    }
}
