/*
 * Uploads node-view logs stored while offline. Each log is removed from the local store only after
 * the server answers with HTTP 200.
 */
package com.alsavio.LB_Activities

import app.belvenor.NodeViewLogger
import app.meeting.OfflineLog
import app.session.CrashReportManager
import app.session.OfflineLogsManager
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LogEvent
import java.net.HttpURLConnection

internal class LocalLogSyncTask(
    private val documents: ArrayList<OfflineLog>,
    private val manager: OfflineLogsManager,
    private val tabs: LB_Activity_Tabs
) : ContextTask(tabs) {
    override fun doInBackground(vararg params: Any?): Any? {
        super.doInBackground(*params)
        for (log in documents) {
            val nodeId = log.nodeId
            // Only numeric node ids are sent: 12 goes out, while 12a is skipped and stays in the
            // store.
            if (nodeId.toIntOrNull() != null) {
                val statusCode = NodeViewLogger.instance.logNodeViewed(nodeId, false)
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    manager.deleteOfflineLog(log.localDatabaseId, nodeId)
                } else {
                    val logEvent = LogEvent("Could not send local log for node id $log ; code = $statusCode")
                    CrashReportManager.getInstance(tabs)
                        .insertCrashReport(logEvent)
                }
            }
        }
        // Returns true whatever the individual uploads returned.
        return true
    }

}
