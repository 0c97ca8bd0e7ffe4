/*
 * Reports connectivity from ConnectivityManager's active network. Having no active network counts
 * as disconnected, and isMobileConnected also requires the network type to be TYPE_MOBILE.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetworkUtils {
    fun isConnected(context: Context): Boolean {
        val networkInfo = getActiveNetworkInfo(context)
        return networkInfo != null && networkInfo.isConnected
    }

    fun isMobileConnected(context: Context): Boolean {
        val networkInfo = getActiveNetworkInfo(context)
        // A connected Wi-Fi or other non-mobile network returns false here.
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_MOBILE
    }

    private fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }
}
