/*
 * Listens for system broadcasts, scans the device's network list each time one arrives, and
 * re-announces the result inside the app as a local broadcast carrying a boolean. onReceive feeds
 * checkConnectivity, which picks the value and hands it to sendConnectivityBroadcast. Listeners
 * register for EVENT_CHANGE_NETWORK with LocalBroadcastManager and read the isNetworkAvailable
 * extra.
 */
package app.belvenor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ConnectivityReceiver(private val activity: Activity) : BroadcastReceiver() {
    /**
     * Gates the true broadcast: a connected network is announced only while this is false.
     */
    private var connected: Boolean = false

    /**
     * Check the current connectivity.
     */
    private fun checkConnectivity(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.allNetworkInfo

        for (nInfo in networkInfo) {
            // The first connected network whose type name is not VPN counts, so a VPN alone
            // reports offline.
            if (nInfo.state == NetworkInfo.State.CONNECTED && nInfo.typeName != "VPN") {
                if (!this.connected) {
                    sendConnectivityBroadcast(context, true)
                }
                return true
            }
        }

        // Reached when no network qualifies, including an empty list; false is sent without the
        // check that guards true.
        sendConnectivityBroadcast(context, false)
        return false
    }

    /**
     * Send connectivity status as a broadcast to other activities.
     */
    private fun sendConnectivityBroadcast(context: Context, isAvailable: Boolean) {
        val intent = Intent(EVENT_CHANGE_NETWORK)
        intent.putExtra("isNetworkAvailable", isAvailable)

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        checkConnectivity(context)
    }

    companion object {
        const val EVENT_CHANGE_NETWORK = "BroadcastEventChangeConnectivity"
    }
}
