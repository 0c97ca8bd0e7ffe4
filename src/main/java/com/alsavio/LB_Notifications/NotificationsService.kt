/*
 * Receives push messages from Firebase Cloud Messaging and turns each one into a notification that
 * opens LB_Splash_Activity. The activity gets the message's nid, tid, type and gid data values as
 * extras. Incoming messages go from onMessageReceived through areNotificationsEnabled to
 * showNotification. The companion's createNotificationChannel must run on Android 8+ before any
 * post, with the same channel id string that showNotification repeats. New registration tokens are
 * passed to NotificationTokenManager.
 */
package com.alsavio.LB_Notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.alsavio.LB_Activities.LB_Splash_Activity
import com.alsavio.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationsService : FirebaseMessagingService() {
    private fun areNotificationsEnabled(): Boolean {
        // A missing "enableNotifications" key counts as enabled, because the default is true.
        val sharedPreferences = getSharedPreferences("lbSharedPreferencesFileTag", MODE_PRIVATE)
        // Both the system permission and the user's in-app setting must allow notifications
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            sharedPreferences.getBoolean("enableNotifications", true)
    }

    private fun showNotification(data: Map<String, String>, messageBody: String?) {
        val intent = Intent(this, LB_Splash_Activity::class.java).apply {
            putExtra("nid", data["nid"])
            putExtra("tid", data["tid"])
            putExtra("type", data["type"])
            putExtra("gid", data["gid"])
        }

        val bundle = Bundle().apply {
            putString("nid", data["nid"])
            putString("tid", data["tid"])
            putString("type", data["type"])
            putString("gid", data["gid"])
        }

        // Masking to 28 bits keeps the id a positive Int, and ids repeat about every 2^28 ms
        // (about 74.6 hours). Two messages posted in the same millisecond share an id, so the
        // second replaces the first notification.
        val notificationId = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()
        // FLAG_IMMUTABLE exists only from API 23.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The notification id doubles as the request code, so each notification keeps its own
        // PendingIntent and extras. With a reused code, FLAG_UPDATE_CURRENT would overwrite the
        // older notification's extras.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags)

        // Must match the id registered in createNotificationChannel, or Android 8+ drops the
        // notification.
        val channelId = "DiliTrust Exec"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.APP_NAME))
            .setContentText(messageBody)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build())
    }

    companion object {
        /**
         * Does nothing below API 26, where channels don't exist. Repeated calls with the same id
         * don't duplicate the channel.
         */
        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "Northwind Board"
                val descriptionText = ""
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel("DiliTrust Exec", name, importance).apply {
                    description = descriptionText
                }
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!areNotificationsEnabled()) {
            return
        }
        val data = message.data
        val notification = message.notification

        // For data-only messages the body is null, so the notification shows only the title.
        showNotification(data, notification?.body)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the token is passed on; registering it with a server is left to
        // NotificationTokenManager.
        NotificationTokenManager.getOrCreate(this).saveToken(token)
    }
}
