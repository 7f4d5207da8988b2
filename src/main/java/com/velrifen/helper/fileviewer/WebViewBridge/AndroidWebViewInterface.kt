/*
 * Connects a WebView page to native Android code by registering a JavaScript-callable object on
 * the view. After each page load it injects a script that passes every method of that object to
 * the page's bridge object as a callback. The page later calls those callbacks with data, which
 * reach the native methods as JSON strings. Email requests open a mail chooser and the other
 * messages are only logged. The injected script stops with a console error if the page has not
 * defined the bridge object under bridgeName.
 */
package com.velrifen.helper.fileviewer.WebViewBridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson

import timber.log.Timber

class AndroidWebViewInterface(context: Context, val webView: WebView){

    val context: Context
    val version = 1
    val bridgeName = "VelriFenWebViewBridge"
    val interfaceName = "VelriFenAndroidInterface"

    init{
        this.context = webView.context
        // Registered before the first load so that the object exists on window when the injected
        // script looks it up by interfaceName.
        webView.addJavascriptInterface(JSInterface(context), interfaceName)
        // This replaces any WebViewClient already set, so initialize runs again after every
        // finished load, because each navigation gives the page a fresh window.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, weburl: String) {
                initialize()
            }
        }
    }

    // Binds every method of the Android interface to the page's bridge, then signals readiness.
    fun initialize() {
        // For each own property of the injected object that the bridge also has, the bridge
        // receives a function that serialises its argument and forwards the JSON to the native
        // method of the same name.
        evalScript("""
            const bridge = window.$bridgeName;
            const android = window.$interfaceName;
            if (!bridge){ console.error("Bridge Not Found"); return; }
            if (!android){ console.error("Android interface not found"); return; }
            var androidInterfaceMethods = Object.getOwnPropertyNames(android);
            for (var i in androidInterfaceMethods){
                const method = androidInterfaceMethods[i];
                if (bridge.hasOwnProperty(method))
                    bridge[method](function(data){
                        android[method](JSON.stringify(data));
                    });
                else console.error("bridge does not implement android interface method: " + method);
            }
            bridge.hostReady($interfaceName);
        """)
    }

    private fun evalScript(js: String) {
        try {
            // The function wrapper lets the script's early return statements exit, and the
            // callback is null because no result is read back.
            webView.evaluateJavascript("(function(){" + js + "})()", null)
        } catch (e: Exception) {
            Timber.d("VelriFenWebviewBridge: Failed to inject javascript")
        }
    }

    private class JSInterface(val context: Context){
        /**
         * Called from page script with the JSON text built by the injected forwarding function.
         */
        @JavascriptInterface
        fun onWebViewReady(json: String){
            Timber.d("Client is ready: " + json)
        }

        @JavascriptInterface
        fun onWebViewEmailSend(json: String){
            try {
                // Malformed JSON throws and is logged below, and a null result skips sending.
                val data = Gson().fromJson(json, EmailData::class.java)
                data?.let {
                    // The empty mailto address leaves the recipient for the user to choose, so
                    // only the subject and body come from the page.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
                    intent.putExtra(Intent.EXTRA_SUBJECT, data.subject)
                    intent.putExtra(Intent.EXTRA_TEXT, data.body)
                    context.startActivity(Intent.createChooser(intent, "Send email..."))
                }
            }catch (e: Exception){
                Timber.d("SSError: WebViewBridgeInterface: onWebViewEmailSend: ${e.message}")
            }
        }

        @JavascriptInterface
        fun onWebViewFormSend(json: String){
            Timber.d("Client submitted form data: " + json)
        }

        @JavascriptInterface
        fun onWebViewAnalyticSend(json: String){
            Timber.d("Client submitted analytic data: " + json)
        }
    }
}
