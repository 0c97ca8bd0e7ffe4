package com.alsavio.IntentServices

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.webkit.CookieManager

/**
 * Clears the cookies the web views kept from an earlier run, then stops.
 */
class CookiesCleanService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
