/*
 * Applies a group's settings through the application's user tracker, using the group id passed as
 * an intent extra.
 */
package com.alsavio.IntentServices

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.alsavio.LB_Objects.LBApplication

class GroupMetadataDownloader : IntentService("GroupMetadataDownloader") {
    private fun fetchGroupMetadata(context: Context?, groupId: String) {
        if (context != null) {
            if (context.applicationContext is LBApplication) {
                (context.applicationContext as LBApplication).userTracker.applyGroupSettings(
                    groupId
                )
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Only an explicit offline mode stops here. A missing application object lets the work
        // continue.
        if (LBApplication.getApplication(baseContext)?.isOnlineMode == false) {
            stopSelf()
            return
        }
        val groupId: String
        if (intent == null) {
            return
        }
        // Without a group id extra, the intent is dropped with no work done.
        groupId = intent.getStringExtra(IntentExtraKeys.INSTANCE.groupIdKey) ?: return
        fetchGroupMetadata(this, groupId)
    }

}
