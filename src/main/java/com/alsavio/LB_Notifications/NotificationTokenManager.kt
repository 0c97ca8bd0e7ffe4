/*
 * Keeps the Firebase Cloud Messaging registration token in the default shared preferences and
 * syncs it with the server. fetchToken asks Firebase for a token only when none is stored yet.
 * saveToken stores the new token, moves the previous one into the obsolete slot and raises the
 * updated flag. manageNotificationToken then runs on a coroutine: it posts the current token and
 * deletes the obsolete one, clearing the flag or the slot only on HTTP 200. A failed call
 * therefore runs again on the next invocation.
 */
package com.alsavio.LB_Notifications

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import app.belvenor.WebServiceClient
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Locale

class NotificationTokenManager(private val context: Context) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * getOrCreate keeps the context from its first call; later calls return that same manager
     * whatever context they pass.
     */
    companion object {
            var instance: NotificationTokenManager? = null
            fun getOrCreate(context: Context): NotificationTokenManager {
                if (NotificationTokenManager.instance == null) {
                    NotificationTokenManager.instance = NotificationTokenManager(context)
                }
                return instance!!
        }
    }

    fun fetchToken() {
        val token = preferences.getString("NOTIFICATION_TOKEN_HTTP_V1", "")
        if (token.isNullOrEmpty()) {
            // The completed task goes to onTokenFetched, which saves the token only if the fetch
            // succeeded.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                onTokenFetched(this, task)
            }
        }
    }

    fun manageNotificationToken(): Job {
        return GlobalScope.launch {
            // Exits when the updated flag is off and no obsolete token is stored; the flag reads
            // as true if it was never written.
            if (!getTokenUpdatedFlag() && preferences.getString("NOTIFICATION_TOKEN_OBSOLETE", "").isNullOrEmpty()) return@launch

            val newToken = preferences.getString("NOTIFICATION_TOKEN_HTTP_V1", "")
            // Posts the token with platform "android" and the default locale's language code, for
            // example "en".
            if (getTokenUpdatedFlag() && !newToken.isNullOrEmpty()) {
                val payload = JSONObject().apply {
                    put("token", newToken)
                    put("type", "android")
                    put("language", Locale.getDefault().language)
                }

                val response = WebServiceClient.getInstance().callApi(
                    WebServiceClient.HttpVerb.Post,
                    "api/app_service/push_notifications/",
                    payload,
                    false,
                    false
                )

                response?.let { http ->
                    Log.d("TokenManager", "Save new token $newToken to server code = ${http.code} message = ${http.message}")
                    if (http.code == HttpURLConnection.HTTP_OK) {
                        preferences.edit().putBoolean("NOTIFICATION_TOKEN_UPDATED", false).apply()
                    }
                }
            }

            // The delete runs whether or not the post succeeded, with the old token as the last
            // path segment.
            val obsolete = preferences.getString("NOTIFICATION_TOKEN_OBSOLETE", "")
            if (!obsolete.isNullOrEmpty()) {
                val response = WebServiceClient.getInstance().callApi(
                    WebServiceClient.HttpVerb.Delete,
                    "api/app_service/push_notifications/" + obsolete,
                    null,
                    false,
                    false
                )

                response?.let { http ->
                    Log.d("TokenManager", "Deleting $obsolete from server code = ${http.code} message = ${http.message}")
                    if (http.code == HttpURLConnection.HTTP_OK) {
                        preferences.edit().putString("NOTIFICATION_TOKEN_OBSOLETE", "").apply()
                    }
                }
            }
        }
    }

    fun saveToken(newToken: String?) {
        // A null token leaves all three keys unchanged.
        if (newToken == null) return

        // On the first save the old value is "", so the obsolete slot stays empty and no delete
        // follows.
        val oldToken = preferences.getString("NOTIFICATION_TOKEN_HTTP_V1", "")
        preferences.edit().apply {
            putBoolean("NOTIFICATION_TOKEN_UPDATED", true)
            putString("NOTIFICATION_TOKEN_HTTP_V1", newToken)
            putString("NOTIFICATION_TOKEN_OBSOLETE", oldToken)
            apply()
        }
    }

    private fun getTokenUpdatedFlag(): Boolean =
        preferences.getBoolean("NOTIFICATION_TOKEN_UPDATED", true)

    fun getPreferences(): SharedPreferences = preferences

    private fun onTokenFetched(manager: NotificationTokenManager, task: Task<String>) {
        // After a failure nothing is stored, so the token key stays empty and the next fetchToken
        // asks Firebase again.
        if (!task.isSuccessful) {
            Log.d("TokenManager", "Fetching FCM registration token failed", task.exception)
            return
        }
        val newToken = task.result
        manager.saveToken(newToken)
    }
}
