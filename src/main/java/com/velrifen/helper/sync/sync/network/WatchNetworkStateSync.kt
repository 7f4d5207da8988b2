/*
 * Watches for cellular or Wi-Fi networks and publishes whether one is connected through a
 * LiveData, on API 21 and above only. The registered callback keeps the set of matching networks
 * that are up and posts false only when the last one is lost or onUnavailable fires. When a
 * network returns after such a loss, it schedules one sync if a user exists and the install is not
 * fresh. watchForNetworkConnection must run before the LiveData receives values, and
 * listenForNetwork hands the LiveData out read-only.
 */
package com.velrifen.helper.sync.sync.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velrifen.helper.models.User
import com.velrifen.helper.sync.VelriFenSyncHelper
import com.velrifen.helper.utilities.HelperUtil

object WatchNetworkStateSync {

    internal val connectionLiveData = MutableLiveData<Boolean>()

    fun watchForNetworkConnection(application: Application) {

        val cm = application
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val builder: NetworkRequest.Builder = NetworkRequest.Builder()

            // Transports added to one request are alternatives, so a network with either one
            // matches.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

            cm.registerNetworkCallback(
                builder.build(),
                object : ConnectivityManager.NetworkCallback() {

                    // Starts true, so the first onAvailable after registration does not schedule a
                    // sync.
                    private var networkAvailable = true

                    // The matching networks that are up; losing one leaves the others connected.
                    private val networks = HashSet<Network>()

                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        networks.add(network)
                        // postValue lets the callback publish from whatever thread it runs on.
                        connectionLiveData.postValue(true)
                        if (networkAvailable.not()) {
                            networkAvailable = true
                            // Sync again once the connection returns after being lost
                            if (User.currentUserExists() && !HelperUtil.isFreshInstallation()) VelriFenSyncHelper.scheduleSingleSync(
                                application
                            )
                        }
                    }

                    override fun onUnavailable() {
                        super.onUnavailable()
                        connectionLiveData.postValue(false)
                        // Marks the connection as lost, so the next onAvailable schedules a sync.
                        networkAvailable = false
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        networks.remove(network)
                        // With Wi-Fi and cellular both up, losing one leaves the set non-empty,
                        // and no false is posted.
                        if (networks.isEmpty()) {
                            connectionLiveData.postValue(false)
                            networkAvailable = false
                        }
                    }
                }
            )
        }
    }

    /**
     * Exposed as LiveData, so callers can observe the value but cannot set it.
     */
    fun listenForNetwork(): LiveData<Boolean> {
        return connectionLiveData
    }

}
