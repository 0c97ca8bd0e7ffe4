/*
 * Keeps a group's latest-activities cache current. When the cached sync time is not stale, it only
 * calls syncGroupData for the section. Otherwise it fetches the group nodes first, then calls
 * syncGroupData, and may store the fetched nodes.
 */
package com.alsavio.IntentServices

import android.app.IntentService
import android.content.Intent
import app.belvenor.GroupWebServices
import app.session.LatestActivityCache
import app.util.DateUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LoadProgressTracker

class LatestActivityMetadataDownloader : IntentService("LatestActivityMetadataDownloader") {

    override fun onHandleIntent(intent: Intent?) {
        if (LBApplication.getApplication(baseContext)?.isOnlineMode == false) {
            stopSelf()
            return
        }
        val groupId: String
        if (intent == null) {
            return
        }
        groupId = intent.getStringExtra(IntentExtraKeys.INSTANCE.groupIdKey) ?: return
        // Defaults to 0 when the extra is absent, and 0 is the only value whose response gets
        // cached.
        val latestActivitiesBefore =
            intent.getIntExtra(IntentExtraKeys.INSTANCE.latestActivitiesBeforeKey, 0)

        val cacheSyncTime =
            LatestActivityCache(this).getLastSyncTime(groupId)
        // A fresh cache skips the network entirely. syncGroupData is still called for
        // LatestActivities, just as in the fetch path.
        if (!DateUtils.isSyncStale(cacheSyncTime)) {
            (applicationContext as LBApplication).syncGroupData(
                groupId,
                LoadProgressTracker.SectionType.LatestActivities
            )
            return
        }

        val webServices = GroupWebServices.getInstance(this)
        val groupActivitiesJson =
            webServices.fetchGroupNodes(groupId, latestActivitiesBefore, true)
        (applicationContext as LBApplication).syncGroupData(
            groupId,
            LoadProgressTracker.SectionType.LatestActivities
        )

        // With 0, the fetched activities replace the group's cache. With 20, they are fetched and
        // the section is marked, but the cache stays as it was.
        if (latestActivitiesBefore == 0)
            LatestActivityCache(this).saveActivities(groupId, groupActivitiesJson)
    }

}
