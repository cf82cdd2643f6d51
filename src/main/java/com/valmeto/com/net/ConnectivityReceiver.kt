/*
 * Turns each connectivity broadcast into a connected flag and hands it to the one listener held in
 * the companion's shared static field.
 */
package com.valmeto.com.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as disconnected, and a network that is still connecting
        // counts as connected.
        val isConnected = cm.activeNetworkInfo?.isConnectedOrConnecting == true
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnected)
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        /**
         * Setting a new listener replaces the old one. While it is null, broadcasts change
         * nothing.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
