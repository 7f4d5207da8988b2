package com.velrifen.helper.Activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.velrifen.helper.auth.AuthFailedHandler

/**
 * Base of the app's screens. Subclasses set needsActionBar and needsHomeButton before
 * super.onCreate; without needsActionBar the theme's action bar is hidden.
 */
open class VelriFenBaseActivity : AppCompatActivity() {

    @JvmField
    protected var needsActionBar = false

    @JvmField
    protected var needsHomeButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthFailedHandler.observe(this)
        supportActionBar?.apply {
            if (needsActionBar) {
                setBackgroundDrawable(ColorDrawable(actionBarColor))
                setDisplayHomeAsUpEnabled(needsHomeButton)
            } else {
                hide()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (needsHomeButton && item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** Intent extra telling the home screen that a sync download has just completed. */
        const val SYNC_DOWNLOAD_NOTIFICATION = "sync_download_notification"

        /** Colour of every screen's action bar and of the image gallery's toolbar. */
        @JvmField
        var actionBarColor: Int = Color.BLACK
    }
}
