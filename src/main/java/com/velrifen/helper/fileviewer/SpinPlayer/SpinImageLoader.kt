package com.velrifen.helper.fileviewer.SpinPlayer

import android.widget.ImageView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import java.io.File

/**
 * Loads spin frames with Glide, at overrideWidth x overrideHeight once both are set.
 */
class SpinImageLoader(private val activity: AppCompatActivity) {

    var overrideHeight = 0
    var overrideWidth = 0

    fun setGlideMemoryCatHigh() {
        Glide.get(activity).setMemoryCategory(MemoryCategory.HIGH)
    }

    fun setGlideMemoryCatNormal() {
        Glide.get(activity).setMemoryCategory(MemoryCategory.NORMAL)
    }

    /**
     * Loads the frame into the switcher's hidden view and shows it. Spins call this from a worker
     * thread, so it runs on the main thread, and not after the player is gone.
     */
    fun loadImage(url: String, switcher: ViewSwitcher) {
        activity.runOnUiThread {
            if (activity.isDestroyed) return@runOnUiThread
            var request = Glide.with(activity).load(File(url)).dontAnimate()
                .placeholder((switcher.currentView as ImageView).drawable)
            if (overrideWidth > 0 && overrideHeight > 0) {
                request = request.override(overrideWidth, overrideHeight)
            }
            request.into(switcher.nextView as ImageView)
            switcher.showNext()
        }
    }
}
