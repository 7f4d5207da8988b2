package com.velrifen.helper.fileviewer.WebViewBridge

/**
 * The message a web page asks to email, as the page bridge sends it in JSON.
 */
data class EmailData(val subject: String?, val body: String?)
