/*
 * Tests Share+ the way a user reaches it: a file opens through ContentFileViewer, the viewer
 * activity is built from the intent that call started, and its Share+ menu item shows the dialog.
 * setUp seeds three sharable PDF rows whose files lie under external storage at their storage key,
 * gives only the third a link, sets a current application with a share key and the user id 42, and
 * empties the static share lists. The tests cover the add/remove toggle, sending an encrypted link
 * and restoring it, send errors, reordering and removal, and Open With, including after a
 * recreation.
 */
package com.velrifen.helper.dialogs

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.contentValuesOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.fileviewer.VelriFenPsPdfKitActivity
import com.velrifen.helper.fileviewer.WebViewBridge.WebViewerActivity
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.User
import com.velrifen.helper.utilities.AppStorageAgent
import com.velrifen.helper.utilities.HelperUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import com.velrifen.testsupport.StandIns
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URLDecoder
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Share+ as the PDF viewer's Share+ item opens it. */
@RunWith(RobolectricTestRunner::class)
class ShareDialogFragmentTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set as the application's share key in setApp and used again to decrypt the sent link.
     */
    private val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "0f0e0d0c0b0a09080706050403020100"
    private lateinit var pdf: VelriFenPsPdfKitActivity

    @Before
    fun setUp() {
        StandIns.freshFileProvider()
        val db = VelriFenDatabaseHelper.getInstance(app).writableDatabase
        // The table starts empty, so ids 1 to 3 below are its only rows.
        db.delete("table_content_file", null, null)
        listOf("Brochure" to "docs/brochure.pdf", "Price list" to "docs/prices.pdf", "Website" to "web/site.pdf")
            .forEachIndexed { i, (name, key) ->
                db.insert("table_content_file", null, contentValuesOf("_id" to i + 1, "readable_name" to name,
                    "s3_url" to "s3://bucket/$key", "mime_type" to "MIMFileTypePDF", "sharable" to 1,
                    "link_path" to if (i == 2) "https://example.com/site" else null))
                // The local file sits at the storage key under external files; the content URI
                // checked in the Open With test ends with the same path.
                File(app.getExternalFilesDir(null), key).apply { parentFile!!.mkdirs(); writeText("%PDF-1.4\n%%EOF\n") }
            }
        setApp(keyHex)
        // This id comes back as "uid": 42 in the decrypted link.
        AppStorageAgent.setSharedStoreString(User.KEY_USER_ID, "42", app)
        // The share lists are static: empty them (adding clears the restore list).
        ShareDialogFragment.addFile(app, "1")
        // Removing all three after one add leaves both lists empty, whatever an earlier test left
        // behind.
        listOf("1", "2", "3").forEach { ShareDialogFragment.removeFile(app, it) }
        // Registers pdf so the Open With intent can carry the type application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
    }

    /**
     * Id 7 and portal "acme" appear in the share link; an empty key drives the error case.
     */
    private fun setApp(key: String) = ApplicationModel.setCurrentApplication(Gson().fromJson("""{"id":"7",
        "login_portal_name":"acme","share_encrypt_key_hex":"$key","share_encrypt_iv_hex":"$ivHex","app_tint_color":"#3366CC"}""",
        ApplicationModel::class.java))

    /**
     * Runs queued and briefly delayed main-thread work, such as menu setup and fragment
     * transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun open(fileId: String): ShareDialogFragment {
        ContentFileViewer.openFile(app, fileId)
        // Keeps the viewer in pdf so sharePlus can reopen the dialog from it later.
        pdf = Robolectric.buildActivity(VelriFenPsPdfKitActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        return sharePlus()
    }

    private fun sharePlus(): ShareDialogFragment {
        idle()
        pdf.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.share, 0)
        idle()
        // "shareDialogFragment" is the tag the viewer shows the dialog under.
        return pdf.supportFragmentManager.findFragmentByTag("shareDialogFragment") as ShareDialogFragment
    }

    private fun ShareDialogFragment.view(id: Int): TextView = requireView().findViewById(id)
    /**
     * Idles after the click so its effects can be asserted at once.
     */
    private fun ShareDialogFragment.click(id: Int) = view(id).performClick().also { idle() }
    private fun alertTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    private fun ShareDialogFragment.list() = requireView().findViewById<RecyclerView>(R.id.files_list_rv)
    /**
     * Needs the row laid out: the !! throws for a position that has no view holder.
     */
    private fun RecyclerView.row(i: Int, id: Int) = findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id)
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map { row(it, R.id.share_row_title).text.toString() }

    @Test
    fun addAndRemoveCurrentFileBroadcastsCountAndButtonTextFollows() {
        var dialog = open("1")
        assertEquals("Add to Share+", dialog.view(R.id.share_add_to_share_button).text)
        // Adding broadcasts the new count; the viewer's receiver then closes the dialog, hence a
        // fresh one next.
        dialog.click(R.id.share_add_to_share_button)
        assertEquals(1, ShareDialogFragment.fileCount())
        assertFalse(ShareDialogFragment.isOpen) // the viewer's count receiver closed it
        dialog = sharePlus()
        assertEquals("Remove from Share+", dialog.view(R.id.share_add_to_share_button).text)
        // One file gives "1 file"; the restore test shows two as "2 files".
        assertEquals("View List (1 file)", dialog.view(R.id.files_added_button).text)
        dialog.click(R.id.share_add_to_share_button)
        assertEquals(0, ShareDialogFragment.fileCount())
        assertEquals("Add to Share+", sharePlus().view(R.id.share_add_to_share_button).text)
    }

    @Test
    fun sendEmailsEncryptedLinkAndRestoreBringsFilesBack() {
        ShareDialogFragment.addFile(app, "1")
        ShareDialogFragment.addFile(app, "2")
        val dialog = open("1")
        dialog.click(R.id.send_button)
        // The send opens a chooser; the link is in the text of the wrapped intent.
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link carries the application id (aid=7) and the encrypted payload as q.
        val q = Regex("https://acme\\.shareportal\\.example/share\\?aid=7&q=(\\S+)").find(text)!!.groupValues[1]
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(HelperUtil.hexStringToByteArray(keyHex), "AES"),
                IvParameterSpec(HelperUtil.hexStringToByteArray(ivHex)))
        }
        // Undoes the encoding step by step: URL-decode, Base64-decode, AES/CBC decrypt with the
        // same key and IV, then parse as JSON.
        val json = JSONObject(String(cipher.doFinal(Base64.decode(URLDecoder.decode(q, "utf-8"), Base64.DEFAULT))))
        assertEquals(42, json.getInt("uid"))
        // The file ids keep the order they were added in.
        assertEquals("""["1","2"]""", json.getJSONArray("fids").toString())
        assertEquals("1", json.getString("rr"))
        // A successful send empties the list; restore then brings back both ids.
        assertEquals(0, ShareDialogFragment.fileCount())
        dialog.click(R.id.restore_items_button)
        assertEquals(2, ShareDialogFragment.fileCount())
        assertEquals("View List (2 files)", dialog.view(R.id.files_added_button).text)
    }

    @Test
    fun sendWithoutKeyOrFilesShowsError() {
        ShareDialogFragment.addFile(app, "1")
        // An empty key makes send fail with "Share+ Error" although a file is listed.
        setApp("")
        open("1").click(R.id.send_button)
        assertEquals("Share+ Error", alertTitle())
        setApp(keyHex)
        ShareDialogFragment.removeFile(app, "1")
        sharePlus().click(R.id.send_button)
        assertEquals("No Files Selected", alertTitle())
        // Neither failed send started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun reorderAndRemoveInTheList() {
        listOf("1", "2", "3").forEach { ShareDialogFragment.addFile(app, it) }
        var dialog = open("1")
        dialog.click(R.id.files_added_button)
        // Reorder mode shows each row's drag handle.
        dialog.click(R.id.reorder_items_button)
        assertEquals(View.VISIBLE, dialog.list().row(0, R.id.share_row_handle).visibility)
        (dialog.list().adapter as ShareFileListRVAdapter).move(0, 2) // what dragging a row's handle does
        dialog.click(R.id.reorder_items_button)
        assertEquals(listOf("Price list", "Website", "Brochure"), dialog.list().titles())
        dialog.click(R.id.remove_items_button)
        // Deletes Price list, the first row after the reorder.
        dialog.list().row(0, R.id.share_row_delete).performClick()
        idle()
        assertEquals(2, ShareDialogFragment.fileCount())
        dialog = sharePlus()
        dialog.click(R.id.files_added_button)
        // A new dialog reads the stored list, so both the order and the removal persisted.
        assertEquals(listOf("Website", "Brochure"), dialog.list().titles())
    }

    @Test
    fun openWithHandsLocalFileOrLinkToAnotherApp() {
        open("1").click(R.id.share_open_with_button)
        val local = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, local.action)
        // A local file goes out as a FileProvider content URI under external_files, not as a file
        // path.
        assertEquals("content://${app.packageName}.fileProvider/external_files/docs/brochure.pdf", local.data.toString())
        assertEquals("application/pdf", local.type)
        open("3").click(R.id.share_open_with_button)
        // File 3 has a link_path, so its link is handed over instead of the PDF.
        assertEquals("https://example.com/site", shadowOf(app).nextStartedActivity.data.toString())

        // The web viewer keeps Share+ open when the system recreates both (a rotation); the dialog keeps its file.
        VelriFenDatabaseHelper.getInstance(app).writableDatabase.update("table_content_file",
            contentValuesOf("mime_type" to "MIMFileTypeWeb"), "_id = ?", arrayOf("1"))
        // As a web file, id 1 now opens in WebViewerActivity.
        ContentFileViewer.openFile(app, "1")
        val web = Robolectric.buildActivity(WebViewerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idle()
        web.get().findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.share, 0)
        web.recreate()
        idle()
        (web.get().supportFragmentManager.findFragmentByTag("shareDialogFragment") as ShareDialogFragment).click(R.id.share_open_with_button)
        // The recreated dialog still points at file 1 and hands over the same content URI as
        // before.
        assertEquals(local.data, shadowOf(app).nextStartedActivity.data)
    }
}
