/*
 * Opens each content-file viewer as the app does and checks what it shows and starts. file()
 * inserts a content_file row and writes the bytes at the path ContentFileDAO gives for it; open()
 * calls ContentFileViewer.openFile, checks which viewer class was asked for and builds that
 * activity from the same intent. PNGs come from ImageIO and zips are built in memory. The tests
 * cover PDF form edits and bookmarks, a single image and the gallery, spin files that
 * ZipDecompressor unpacks into the cache, a web page's email bridge, and the next-file overlay
 * shown after a viewer closes.
 */
package com.velrifen.helper.fileviewer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.contentValuesOf
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.pspdfkit.ui.PdfActivity
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.fileviewer.SpinPlayer.SpinPlayerViewActivity
import com.velrifen.helper.fileviewer.WebViewBridge.WebViewerActivity
import com.velrifen.helper.fileviewer.imagegallery.ImageViewerActivity
import com.velrifen.helper.products.contentfile.ContentFileListFragment
import com.velrifen.helper.storysmarts.SmartsActivityHelper
import com.velrifen.helper.storysmarts.StorySmartsDatabaseHelper
import com.velrifen.helper.utilities.HelperUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.velrifen.testsupport.StandIns
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ViewersTest {
    private val app: android.app.Application = ApplicationProvider.getApplicationContext()
    private val db by lazy { VelriFenDatabaseHelper.getInstance(app).writableDatabase }

    @Before
    fun setUp() {
        StandIns.freshFileProvider()
        // As VelriFenApplication.onCreate does; viewer code reads the context from there.
        HelperUtil.appContext = app
        db.delete("table_content_file", null, null)
        // The image viewer builds its gallery from this static list, so each test starts with it
        // empty.
        ContentFileListFragment.FragmentContentFiles = ArrayList()
    }

    private fun file(id: Int, name: String, type: String, bytes: ByteArray): String {
        // The name serves as both readable name and file name, and the s3 key decides where the
        // file lives.
        db.insert("table_content_file", null, contentValuesOf("_id" to id, "readable_name" to name, "file_name" to name,
            "s3_url" to "s3://bucket/t/$name", "mime_type" to type, "sharable" to 1))
        // Writes the bytes where the viewer will look for them, so the file counts as downloaded.
        File(ContentFileDAO.getContentFileForID(app, "$id")!!.getAbsolutePath(app)).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Returns the id as a string, the form openFile takes.
        return "$id"
    }

    /**
     * Encodes a black RGB image of w by h pixels as PNG bytes.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Entries go into the zip in the order given, each with its full bytes.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it.first)); z.write(it.second) } }
    }.toByteArray()

    /** Opens the file as the app does and starts the viewer ContentFileViewer asked for. */
    private fun <A : Activity> open(id: String, viewer: Class<A>): ActivityController<A> {
        ContentFileViewer.openFile(app, id)
        val intent = shadowOf(app).nextStartedActivity
        // Fails early if openFile chose another viewer, before building it.
        assertEquals(viewer.name, intent.component!!.className)
        return Robolectric.buildActivity(viewer, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun menu(a: Activity): Menu {
        // Idles first so pending menu invalidations are applied before the menu is read.
        idle()
        return a.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
    }

    /**
     * Always id 1, so a test calls it at most once.
     */
    private fun pdf() = file(1, "form.pdf", "MIMFileTypePDF", "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF\n".toByteArray())

    @Test
    fun pdfFormChangeSwapsSharePlusAndBackOffersShareOrDelete() {
        val pdf = open(pdf(), VelriFenPsPdfKitActivity::class.java).get()
        // Opening a file stamps last_accessed.
        assertTrue(ContentFileDAO.getContentFiles(app, "last_accessed > 0", null, null).isNotEmpty())
        assertNotNull(menu(pdf).findItem(R.id.share))
        // Before an edit the app's Share+ item replaces the PDF library's own share item.
        assertNull(menu(pdf).findItem(PdfActivity.MENU_OPTION_SHARE))

        pdf.document!!.formProvider.getFormFieldWithFullyQualifiedName("name").formElement.text = "Ann"
        idle()
        assertNull(menu(pdf).findItem(R.id.share))
        // After a form change the two swap: the library's share returns and Share+ goes.
        assertNotNull(menu(pdf).findItem(PdfActivity.MENU_OPTION_SHARE))

        // With unsaved form changes, Back asks before leaving; the positive button ends in a share
        // chooser.
        pdf.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(pdf.getString(R.string.confirm_delete_save_pdf), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val chooser = shadowOf(pdf).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    @Config(qualifiers = "land")
    fun bookmarkToggleInLandscapeIsStoredAndShown() {
        val id = pdf()
        val pdf = open(id, VelriFenPsPdfKitActivity::class.java).get()
        // The unbookmarked icon has no fill colour; a bookmarked one gets one.
        assertNull((menu(pdf).findItem(R.id.my_files).icon as GradientDrawable).color)
        menu(pdf).performIdentifierAction(R.id.my_files, 0)
        assertNotNull((menu(pdf).findItem(R.id.my_files).icon as GradientDrawable).color)
        // Polls up to 50 times 20 ms, about one second, since the stored flag may be written after
        // the click returns.
        repeat(50) { if (!ContentFileDAO.getContentFileForID(app, id)!!.bookmarked) Thread.sleep(20) }
        assertTrue(ContentFileDAO.getContentFileForID(app, id)!!.bookmarked)
        // A second open reads the flag from the database and tints the icon again.
        val reopened = open(id, VelriFenPsPdfKitActivity::class.java).get()
        assertNotNull((menu(reopened).findItem(R.id.my_files).icon as GradientDrawable).color)
    }

    @Test
    fun singleImageIsShownScaledToTheView() {
        // 1200 by 800 gives the ratio 1.5 used in the height check below.
        val id = file(3, "wide.png", "MIMFileTypeImage", png(1200, 800))
        // A listed category with one image and a PDF: no gallery, the list stays as it is.
        ContentFileListFragment.FragmentContentFiles = ArrayList(listOf(id, pdf()).map { ContentFileDAO.getContentFileForID(app, it)!! })
        val viewer = open(id, ImageViewerActivity::class.java).get()
        val image = viewer.findViewById<ImageView>(R.id.imageView)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertTrue(image.width > 0)
        assertEquals(image.width, bitmap.width)
        // The bitmap fills the view's width and keeps the ratio: a 480 px wide view gives 480 /
        // 1.5 = 320 px height.
        assertEquals(Math.round(image.width / 1.5f), bitmap.height)
        // A single image hides the gallery's progress bar.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.galleryProgressBar).visibility)
    }

    @Test
    fun galleryOpensOnTheSelectedImageAndWraps() {
        // Ids 4, 5 and 6 go to b.png, c.png and a.png, in that order.
        val ids = listOf("b.png", "c.png", "a.png").mapIndexed { i, n -> file(4 + i, n, "MIMFileTypeImage", png(30, 20)) }
        ContentFileListFragment.FragmentContentFiles = ArrayList((ids + pdf()).map { ContentFileDAO.getContentFileForID(app, it)!! })
        // ids[1] is c.png, the last of a, b, c once sorted by name.
        val viewer = open(ids[1], ImageViewerActivity::class.java).get()
        val pager = viewer.findViewById<ViewPager2>(R.id.viewpager)
        assertEquals(2, pager.currentItem) // c.png of a, b, c
        galleryButton(viewer, 4).performClick() // next
        idle()
        // Next from the last image (2) wraps to the first (0).
        assertEquals(0, pager.currentItem)
        galleryButton(viewer, 3).performClick() // previous
        idle()
        // Previous from 0 wraps back to 2.
        assertEquals(2, pager.currentItem)
        // Three pages: the PDF in the list is left out of the gallery.
        assertEquals(3, pager.adapter!!.itemCount)
    }

    private fun galleryButton(a: AppCompatActivity, index: Int): View =
        ((a.supportActionBar!!.customView as Toolbar).children.first { it is LinearLayout } as LinearLayout).getChildAt(index)

    @Test
    fun spinFileIsUnpackedAndSteppedByAScroll() {
        // Three frames with infinite scroll; this spin's initial velocity scaler is 0.
        val json = """{"spin":{"frame_count":3,"zoom":true,"infinite_scroll":true,"initial_velocity_scaler":0,"reverse_order":false}}"""
        // The name with a space also names the unzip folder checked at the end.
        val spin = open(file(10, "my car.spn", "MIMFileTypeSpin", zip("f1.png" to png(40, 30), "f2.png" to png(40, 30),
            "f3.png" to png(40, 30), "spin.json" to json.toByteArray())), SpinPlayerViewActivity::class.java).get()
        // Frames count from 1: three frames give endIndex 3, and the player starts on frame 1.
        assertEquals(3, spin.endIndex)
        assertEquals(1, spin.imageIndex)
        val switcher = spin.findViewById<View>(R.id.spin_viewer_viewSwitcher)
        val t = SystemClock.uptimeMillis()
        // Every event shares the same down time and y, so only x changes between moves.
        val touch = { action: Int, x: Float -> switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, action, x, 100f, 0)) }
        // Each following 50 px move changes the frame by one, wrapping at either end: 1 to 3, then
        // back to 1.
        touch(MotionEvent.ACTION_DOWN, 200f)
        touch(MotionEvent.ACTION_MOVE, 150f)
        assertEquals(3, spin.imageIndex) // back from the first frame wraps to the last
        touch(MotionEvent.ACTION_MOVE, 100f)
        assertEquals(1, spin.imageIndex) // forward from the last wraps to the first
        assertEquals(3, File(app.cacheDir, "unzipped/my car.spn").listFiles()!!.count { it.extension == "png" })
    }

    @Test
    fun spinStopsWithoutInfiniteScrollingAndOnceClosed() {
        // Builds a three-frame spin file with the given infinite flag and scaler and opens it.
        fun spin(id: Int, infinite: Boolean, scaler: Int) = open(file(id, "spin$id.spn", "MIMFileTypeSpin", zip("f1.png" to png(40, 30),
            "f2.png" to png(40, 30), "f3.png" to png(40, 30), "spin.json" to """{"spin":{"frame_count":3,"zoom":true,
            "infinite_scroll":$infinite,"initial_velocity_scaler":$scaler,"reverse_order":false}}""".toByteArray())), SpinPlayerViewActivity::class.java)
        fun stillSpinning(a: SpinPlayerViewActivity): Boolean {
            // Waits 100 ms, then samples the frame 30 times over 10 ms steps; any change means it
            // still moves.
            Thread.sleep(100)
            val index = a.imageIndex
            return (1..30).any { Thread.sleep(10); a.imageIndex != index }
        }
        assertFalse(stillSpinning(spin(15, false, 5).get())) // starts at 120 / 5 = 24, below the minimum
        val closed = spin(16, true, 1)
        // With infinite scroll and scaler 1 the spin keeps turning on its own.
        assertTrue(stillSpinning(closed.get()))
        closed.pause().stop().destroy()
        // Destroying the activity stops the spinning.
        assertFalse(stillSpinning(closed.get()))
    }

    @Test
    fun spinFileWithoutImagesClosesWithItsMessage() {
        // A zip with only JSON and no frames gives an empty image list.
        val spin = open(file(11, "bad.spn", "MIMFileTypeSpin", zip("spin.json" to "{}".toByteArray())),
            SpinPlayerViewActivity::class.java).get()
        // The activity finishes itself and shows the toast below instead of a player.
        assertTrue(spin.isFinishing)
        assertEquals("Error unzipping Spin file. Please contact an administrator.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPageEmailMessageOpensTheMailChooser() {
        val web = open(file(12, "page.html", "MIMFileTypeWeb", "<html><body>Hi</body></html>".toByteArray()),
            WebViewerActivity::class.java).get()
        // The WebView is the content view's first child.
        val webView = web.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("page.html"))
        val bridge = shadowOf(webView).getJavascriptInterface("VelriFenAndroidInterface")
        // Calls the JavaScript interface method as page script would, by reflection, made
        // accessible first.
        bridge.javaClass.getDeclaredMethod("onWebViewEmailSend", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"subject":"Offer","body":"See the page"}""")
        val chooser = shadowOf(web).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The bridge wraps a mailto SENDTO intent carrying the page's subject in a chooser.
        assertEquals("Offer", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun closingAViewerOffersTheNextFileAndOpensIt() {
        val first = file(13, "first.html", "MIMFileTypeWeb", "<html></html>".toByteArray())
        file(14, "second.html", "MIMFileTypeWeb", "<html></html>".toByteArray())
        // Stores one StorySmarts entry linking file 13 to file 14.
        StorySmartsDatabaseHelper(app).insertNewStorySmartsEntries { insertStorySmartsEntry(0, 13, 14, 1f) }
        val viewer = open(first, WebViewerActivity::class.java)
        viewer.get().finish()
        // Runs the closed viewer through to destroy; the overlay then shows on the next activity
        // to start.
        viewer.pause().stop().destroy()

        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        val overlay = ShadowDialog.getLatestDialog()
        // The overlay names the linked file, second.html.
        assertEquals("second.html", overlay.findViewById<TextView>(R.id.story_smarts_title).text)
        overlay.findViewById<View>(R.id.story_smarts_open).performClick()
        assertTrue(SmartsActivityHelper.fromStorySmarts)
        // Open marks the start as fromStorySmarts and starts a viewer for file 14.
        assertEquals("14", shadowOf(home).nextStartedActivity.getStringExtra(ContentFileViewer.EXTRA_CONTENT_FILE_ID))
    }
}
