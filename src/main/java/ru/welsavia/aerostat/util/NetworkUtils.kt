/*
 * Returns true only when an active network exists and is connected; when there is no active
 * network, the result is false.
 */
package ru.welsavia.aerostat.util

import android.content.Context
import android.net.ConnectivityManager

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
