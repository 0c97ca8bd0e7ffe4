/*
 * Loads a group's latest activities and parses them into ActivityItem objects. The progress bar is
 * shown only on the first call but hidden on any non-null result. Only the first call displays the
 * items, with loadOffset and latestActivitiesBefore passed along to showLatestActivities.
 */
package com.alsavio.LB_Activities

import android.view.View
import android.widget.ProgressBar
import app.belvenor.GroupWebServices
import app.meeting.ActivityItem
import app.util.ViewUtils
import com.alsavio.LB_Objects.ContextTask

/**
 * This AsyncTask loads the latest activities of a group.
 */
internal class LatestActivitiesTask(
    private val firstCall: Boolean,
    private val progressBar: ProgressBar?,
    private val tabs: LB_Activity_Tabs,
    private val groupId: Int,
    private val latestActivitiesBefore: Int,
    private val loadOffset: Int
) : ContextTask(tabs) {

    override fun doInBackground(vararg params: Any?): Any? {
        super.doInBackground(*params)
        ViewUtils.logEvent("AddingAsyncTask", "retrieveLatestActivities")
        val groupJson = GroupWebServices.getInstance(tabs)
            .fetchGroupNodes(
                this.groupId.toString(), latestActivitiesBefore,
                false
            )
        return ActivityItem
            .parseList(tabs, false, groupJson)
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        // A null result returns before the bar is hidden, so a bar shown by onPreExecute stays
        // visible.
        if (result == null) return
        // The cast below is unchecked. A wrong result type, or a failure inside
        // showLatestActivities, is logged instead of thrown.
        try {
            ViewUtils.setViewVisibility(progressBar, View.GONE)
            if (firstCall) {
                LB_Activity_Tabs.showLatestActivities(
                    tabs,
                    result as ArrayList<ActivityItem?>?,
                    loadOffset,
                    latestActivitiesBefore
                )
            }
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        if (firstCall) {
            ViewUtils.setViewVisibility(progressBar, View.VISIBLE)
        }
    }
}
