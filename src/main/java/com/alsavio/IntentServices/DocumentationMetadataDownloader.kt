/*
 * Refreshes a group's documentation for offline use. After the base onHandleIntent runs, its
 * groupId drives a documentation fetch whose JSON replaces the stored tree in the user tracker,
 * and a null groupId ends the call.
 */
package com.alsavio.IntentServices

import android.content.Context
import android.content.Intent
import app.belvenor.GroupWebServices
import app.session.OfflineDocumentationStore
import com.alsavio.LB_Objects.LBApplication

class DocumentationMetadataDownloader : GroupIntentService("DocumentationMetadataDownloader") {

    private fun downloadMetadata(context: Context, groupId: String) {
        // Nothing happens unless the application context is an LBApplication, which owns the user
        // tracker.
        if (context.applicationContext is LBApplication) {
            val webServices = GroupWebServices.getInstance(this)
            val json = webServices.fetchGroupDocumentation(groupId, true)
            val store = OfflineDocumentationStore(context)
            (context.applicationContext as LBApplication).userTracker
                .replaceDocumentationTree(store, groupId, json, true, true)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        super.onHandleIntent(intent)
        downloadMetadata(this, groupId ?: return)
    }

}
