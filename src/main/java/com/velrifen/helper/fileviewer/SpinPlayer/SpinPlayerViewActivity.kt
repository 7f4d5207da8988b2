/*
 * Shows a spin: image frames unpacked from an archive and stepped through one at a time by
 * dragging, by flinging, by an optional automatic spin, and with pinch zoom. At creation the
 * content record is loaded, the loader and gesture detectors are built, the switcher views are
 * bound, and then the archive is unpacked; unpackFiles needs the views already bound. Every frame
 * change goes through updateImage, which moves the 1-based imageIndex between startIndex and
 * endIndex. A spin is a chain of steps on a single-thread executor that runs while isSlowingDown
 * holds; any touch clears that flag.
 */
package com.velrifen.helper.fileviewer.SpinPlayer

import android.graphics.BitmapFactory
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.ViewSwitcher
import com.velrifen.helper.R
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.myfiles.bookmarks.BookmarkableActivity
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.ZipDecompressor
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.channels.FileChannel
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class SpinPlayerViewActivity : BookmarkableActivity(), GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    var reverseOrder: Boolean = false
    /**
     * Divisor of the 120 starting velocity for the automatic spin; any non-zero value from the
     * settings turns that spin on, and a negative one runs it backwards.
     */
    var initalSpinScaler: Int = -1
    /**
     * unpackFiles replaces this with the number of image files found, overriding both this default
     * and the frame_count setting.
     */
    var endIndex: Int = 121
    var infiniteScrollingEnabled: Boolean = true
    var zoomEnabled: Boolean = true
    var isSlowingDown = false
    var stillSpinning = true
    var previousVelocity: Double = 0.0
    var last = PointF()
    var start = PointF()
    var currPoint: PointF? = null
    var minScale = 1f
    var maxScale = 2f
    private var mScaleFactor = 1.0f
    private var images: List<String> = ArrayList<String>()
    var startWithSpin: Boolean = false
    var imageIndex = 1
    var startIndex = 1
    private var mGestureDetector: GestureDetector? = null
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    private lateinit var contentFile : ContentFile

    /**
     * A spin step waits 1000/velocity ms, so velocity acts as frames per second; 30 is both the
     * fling threshold and the speed at which decay stops.
     */
    private val kSS_SPIN_MIN_START_VELOCITY = 120.0f
    private val kSS_SPIN_MIN_REDUCTION_FACTOR = 1.01f
    private val kSS_SPIN_MIN_VELOCITY = 30.0f

    lateinit var current : ImageView
    lateinit var next : ImageView
    lateinit var spinImageLoader : SpinImageLoader

    companion object {
        const val EXTRA_FILE_ID = "fileID"
        const val EXTRA_ZIP_PATH = "filePath"
        /**
         * Assigned in initializeUIVariables and read by unpackFiles through overrideImageSize, so
         * it must be set before unpacking.
         */
        lateinit var switcher: ViewSwitcher
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        needsActionBar = true
        needsHomeButton = true

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_spin_player_view)

        // Both reads use !!, so launching without the file ID extra throws here.
        setContentFileId(intent.getStringExtra(EXTRA_FILE_ID)!!)
        contentFile = ContentFileDAO.getContentFileForID(this, intent.getStringExtra(EXTRA_FILE_ID)!!)
        shareFile = contentFile

        initializeLoaderAndGestureDetectors()

        initializeUIVariables()

        val viewSwitcher = findViewById<ImageSwitcher>(R.id.spin_viewer_viewSwitcher)

        // On ACTION_DOWN, performClick reports the touch as a click; every event then goes on to
        // the gesture handling.
        viewSwitcher.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.performClick()
            }
            viewSwitcherOnTouchListener(view, motionEvent)
        }

        unpackFiles()
    }

    override fun onDestroy() {
        super.onDestroy()
        spinImageLoader.setGlideMemoryCatNormal()
        // shutdownNow drops the queued spin step so the chain does not continue after the activity
        // is destroyed.
        worker.shutdownNow()
    }

    private fun initializeUIVariables(){
        switcher = findViewById<ViewSwitcher>(R.id.spin_viewer_viewSwitcher)
        current = switcher.getCurrentView() as ImageView
        next = switcher.getNextView() as ImageView
    }

    private fun initializeLoaderAndGestureDetectors(){
        spinImageLoader = SpinImageLoader(this)
        spinImageLoader.setGlideMemoryCatHigh()
        this.mScaleGestureDetector = ScaleGestureDetector(this, this)
        this.mGestureDetector = GestureDetector(this, this)
    }

    private fun viewSwitcherOnTouchListener(v: View, event: MotionEvent): Boolean {
        this.currPoint = PointF(event.x, event.y)
        // Clearing isSlowingDown makes the next scheduled spinForAwhile call do nothing, so any
        // touch stops a running spin.
        this.stillSpinning = false
        this.isSlowingDown = false

        if (zoomEnabled) {
            this.mScaleGestureDetector!!.onTouchEvent(event)
            // While a pinch is in progress the gesture detector gets no events, so zooming does
            // not also flip frames.
            if (!mScaleGestureDetector!!.isInProgress) {
                this.mGestureDetector!!.onTouchEvent(event)
            }
        } else {
            this.mGestureDetector!!.onTouchEvent(event)
        }

        return true
    }

    private fun unpackFiles(){
        var filePath = intent.getStringExtra(EXTRA_ZIP_PATH)
        val file = File(filePath)
        val originalFileName = file.name
        val p = file.path
        val saveFilePath = p.replace(originalFileName, "")

        try {
            // The copy gets a .zip name beside the original; if copying throws, the original path
            // is unzipped instead.
            val copiedFile = copyFile(saveFilePath, originalFileName)
            filePath = copiedFile.getPath();
        } catch (e: IOException){
            e.printStackTrace()
        }

        val decompressor = ZipDecompressor(this, filePath, originalFileName)

        decompressor.unzip()

        val imageFiles: Array<File> = decompressor.imageFiles
        val jsonFile: File = decompressor.jsonFile
        // Keys are read in order, so a missing key stops at that point and the later settings keep
        // their defaults.
        try {
            val json = JSONObject(getStringFromFile(jsonFile.path))


            val spin = json.getJSONObject("spin")
            this.endIndex = (spin.getInt("frame_count"))
            this.zoomEnabled = (spin.getBoolean("zoom"))
            this.infiniteScrollingEnabled = (spin.getBoolean("infinite_scroll"))
            this.initalSpinScaler = spin.getInt("initial_velocity_scaler")
            this.reverseOrder = spin.getBoolean("reverse_order")
            if (initalSpinScaler != 0) {
                this.startWithSpin = true
            }
        } catch (e:Exception){
            e.printStackTrace()
        }

        // With no frames there is nothing to show, so the activity closes before any index is
        // used.
        if (imageFiles.isEmpty()){
            Toast.makeText(this, "Error unzipping Spin file. Please contact an administrator.", Toast.LENGTH_LONG).show()
            this.finish()
            return
        }
        val sortedImages = ArrayList<String>()
        for (file in imageFiles) {
            sortedImages.add(file.absolutePath)
        }
        // Playing order is the string order of the full paths.
        sortedImages.sort()
        endIndex = sortedImages.count()

        // reverse_order reverses the list here, and onScroll and onFling also flip the sign of
        // movement for it.
        if (reverseOrder) {sortedImages.reverse()}
        current.setScaleType(if (zoomEnabled) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.FIT_CENTER);
        next.setScaleType(if (zoomEnabled) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.FIT_CENTER);
        // Only the first frame is measured, so the size limits set on the loader come from it.
        overrideImageSize(sortedImages[0])
        setImages(sortedImages)
    }


    private fun adjustMaxScale(orgSize: Int) {
        // Adds the ratio of the loader height to the frame's real height, plus one: for a 1000 px
        // frame with enough free memory the ratio is 1, so maxScale goes from 2 to 4. Each call
        // adds to the current value.
        maxScale += ((spinImageLoader.overrideHeight/orgSize.toFloat()) + 1)
    }

    private fun overrideImageSize(image: String) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        val imagePath = File(image).absolutePath
        BitmapFactory.decodeFile(imagePath, options)
        val currentFreeMemory = HelperUtil.getCurrentFreeMemory(switcher.context)

        // Each dimension is capped by the free-memory figure converted to Int.
        spinImageLoader.overrideHeight = Math.min(currentFreeMemory.toInt(), options.outHeight)
        spinImageLoader.overrideWidth = Math.min(currentFreeMemory.toInt(), options.outWidth)
        adjustMaxScale(options.outHeight)
    }


    /**
     * Copies the file named fileToSaveFromPath, inside directory fileToSavePath, to a sibling with
     * .spn replaced by .zip. The finally block closes both channels even when the transfer throws,
     * and the IOException reaches the caller.
     */
    private fun copyFile(fileToSavePath: String, fileToSaveFromPath: String): File{
        val fileFrom = File(fileToSavePath, fileToSaveFromPath)
        val newFileName = fileToSaveFromPath.replace(".spn", ".zip")
        val fileTo = File(fileToSavePath, newFileName)

        var src: FileChannel? = null
        var dst: FileChannel? = null
        try {
            dst = FileOutputStream(fileTo).channel
            src = FileInputStream(fileFrom).channel


            src.transferTo(0, src.size(), dst)
            src.close()


        } finally {
            src?.close()
            dst?.close()
        }
        return fileTo
    }

    fun getStringFromFile (filePath: String) : String {
        val fl = File(filePath)
        val fin = FileInputStream(fl)
        val ret = convertStreamToString(fin)
        //Make sure you close all streams.
        fin.close()
        return ret
    }

    /**
     * Appends \n after every line read, so line endings become \n and the text ends with one;
     * closing the reader closes the given stream too.
     */
    fun convertStreamToString(`is`: InputStream): String {
        val reader = BufferedReader(InputStreamReader(`is`))
        val sb = StringBuilder()
        var line: String?
        while (true) {
            line = reader.readLine()
            if (line == null) break
            sb.append(line).append("\n")
        }
        reader.close()
        return sb.toString()
    }

    fun setImages(urlImages: List<String>) {
        this.images = urlImages

        // The first velocity is 120 divided by the scaler: a scaler of 2 gives 60 and a next step
        // 16 ms later. isSlowingDown is set first because spinForAwhile does nothing without it.
        if (startWithSpin) {
            this.isSlowingDown = true
            startWithSpin(kSS_SPIN_MIN_START_VELOCITY/initalSpinScaler)
        } else {
            startWithoutSpin()
        }

        findViewById<ProgressBar>(R.id.spin_viewer_progressBar).visibility = View.INVISIBLE
    }

    private fun startWithSpin(velocity : Float){
        spinForAwhile(velocity)
    }

    private fun startWithoutSpin(){
        // imageIndex is 1-based, the list is 0-based
        val url = this.images[startIndex - 1]
        spinImageLoader.loadImage(url, switcher)
    }

    private fun spinForAwhile(velocity : Float){
        // The first step runs on the calling thread and later ones on worker. With infinite
        // scrolling the chain never ends by itself: once velocity is at or below 30 the factor is
        // 1, so it keeps stepping at that speed until a touch clears isSlowingDown.
        if(isSlowingDown){
            updateImage(velocity)
            // Above 30 the velocity is divided by 1.01 each frame; at 30 or below it stays fixed.
            // Starting at 120, it falls to about 29.8 after 140 frames. Without infinite scrolling
            // the spin ends there, or after one frame when it starts at 30 or below.
            val finalReductionFactor = if (Math.abs(velocity).compareTo(kSS_SPIN_MIN_VELOCITY) > 0) kSS_SPIN_MIN_REDUCTION_FACTOR else 1.0f
            stillSpinning = true
            if (infiniteScrollingEnabled) {
                keepSpinning(velocity, finalReductionFactor)
            } else if (ceil(abs(velocity)).compareTo(ceil(kSS_SPIN_MIN_VELOCITY)) > 0) {
                keepSpinning(velocity, finalReductionFactor)
            }
        }
    }

    /**
     * Moves to the next index for the given velocity (direction), wrapping around at both ends,
     * and loads its image.
     *
     * @param direction  The direction and speed of the flip.
     */
    private fun updateImage(direction: Float){
        // Only the sign of direction matters, and zero counts as forward. With endIndex 36, index
        // 36 moving forward becomes 1, index 1 moving back becomes 36, and index 10 moving back
        // becomes 9.
        imageIndex = if (direction < 0) {
            if (imageIndex == startIndex) endIndex else max(1, imageIndex - 1)
        } else {
            if (imageIndex == endIndex) startIndex else min(endIndex, imageIndex + 1)
        }

        spinImageLoader.loadImage(images[imageIndex - 1], switcher)
    }

    private fun keepSpinning(velocity: Float, finalReductionFactor: Float){
        // The next step receives velocity divided by the factor, so the decay compounds from step
        // to step.
        val r = Runnable { spinForAwhile(velocity / finalReductionFactor) }
        // The delay is truncated to whole ms: 120 gives 8, 30 gives 33, and a fling of 2000 gives
        // 0, so fast spins reschedule with no wait.
        val delay = abs(1000 / velocity).toLong()
        this.worker.schedule(r, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * A single thread runs the spin steps one after another, in the order they were scheduled.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()


    /**
     * Returning true here lets GestureDetector go on to report scrolls and flings for this touch.
     */
    override fun onDown(e:MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e:MotionEvent?) {
    }

    override fun onSingleTapUp(e:MotionEvent?): Boolean {
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {

        // The event and distance arguments are ignored; the point saved by the touch listener is
        // compared with the previous one. Moving the finger left makes last.x minus currPoint.x
        // positive, which steps forward. Each call moves exactly one frame, whatever the distance.
        val distance = if (reverseOrder) currPoint!!.x - last.x else last.x - currPoint!!.x
        last.set(currPoint!!.x, currPoint!!.y)
        this.updateImage(distance)
        switcher.invalidate()

        return true
    }

    override fun onLongPress(e:MotionEvent?) {
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {

        // Flings at or below 30 px/s change nothing. Without reverse_order both branches negate
        // velocityX, so a leftward fling spins forward, the same direction as a leftward drag in
        // onScroll.
        if (Math.abs(velocityX).compareTo(kSS_SPIN_MIN_VELOCITY) > 0) {
            this.isSlowingDown = true
            if(reverseOrder){
                spinForAwhile(velocityX)
            } else {
                if (velocityX < 0) {spinForAwhile(velocityX * -1)}
                else { spinForAwhile(velocityX * -1)}
            }

            switcher.invalidate()
        }

        return true
    }

    override fun onScale(detector: ScaleGestureDetector?): Boolean {
        // The running factor is multiplied by each pinch step and clamped to the range minScale to
        // maxScale; with maxScale 4, 3.0 times 1.5 gives 4.5, which clamps to 4. Both views are
        // scaled so the next frame appears at the same zoom.
        mScaleFactor *= detector!!.scaleFactor
            mScaleFactor = max(minScale,
                min(mScaleFactor, maxScale))
        current.scaleX = mScaleFactor
        current.scaleY = mScaleFactor
        next.scaleX = mScaleFactor
        next.scaleY = mScaleFactor
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
    }


}
