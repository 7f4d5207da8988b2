/*
 * Reports whether the active network is connected; the answer is false when no network is active.
 */
package com.velrifen.helper.utilities

import android.content.Context
import android.net.ConnectivityManager

object NetworkStateReceiver {

    @JvmStatic
    fun isConnected(): Boolean {
        val cm = HelperUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected ?: false
    }
}
