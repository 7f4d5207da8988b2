/*
 * Opens the web file whose id ContentFileViewer put in the intent, titles the screen with its
 * readable name and hands its id and file to the base activity, then shows it in a
 * JavaScript-enabled WebView with AndroidWebViewInterface attached.
 */
package com.velrifen.helper.fileviewer.WebViewBridge

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.fileviewer.ContentFileViewer
import com.velrifen.helper.myfiles.bookmarks.BookmarkableActivity
import java.io.File

/**
 * Shows a web content file (its downloaded page, else its link) with the page bridge attached.
 */
class WebViewerActivity : BookmarkableActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        needsActionBar = true
        needsHomeButton = true
        super.onCreate(savedInstanceState)

        // Both !! throw when the extra is missing or the id has no stored file.
        val id = intent.getStringExtra(ContentFileViewer.EXTRA_CONTENT_FILE_ID)!!
        val file = ContentFileDAO.getContentFileForID(this, id)!!
        setContentFileId(id)
        shareFile = file
        title = file.readableName

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        AndroidWebViewInterface(this, webView)
        setContentView(webView)
        // A downloaded copy wins over the link; the link is used only when no local file exists.
        webView.loadUrl(if (file.hasLocalFile(this)) Uri.fromFile(File(file.getAbsolutePath(this))).toString() else file.linkPath)
    }
}
