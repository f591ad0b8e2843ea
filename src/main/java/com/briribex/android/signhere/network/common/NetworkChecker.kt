/*
 * Reports whether the device has a connected network, asked of the system connectivity service.
 */
package com.briribex.android.signhere.network.common

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether the device is connected to a network.
 */
object NetworkChecker {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // With no active network the value is null, and the == true test turns that into false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
