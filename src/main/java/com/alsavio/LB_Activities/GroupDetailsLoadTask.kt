/*
 * Fetches a group's documentation JSON and passes it to showGroupTree. On the first call, the tree
 * progress bar is shown beforehand, but only while the documentation tab is current.
 */
package com.alsavio.LB_Activities

import app.belvenor.GroupWebServices
import app.meeting.GroupInfo
import app.util.ViewUtils
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.GlobalState

/**
 * This AsyncTask loads the documentation list of a group.
 */
internal class GroupDetailsLoadTask(
    private val firstCall: Boolean,
    private val tabs: LB_Activity_Tabs,
    private val groupId: String?,
    private val group: GroupInfo?
) : ContextTask(tabs) {
    override fun doInBackground(vararg params: Any?): Any? {
        super.doInBackground(*params)
        val groupWebServices = GroupWebServices.getInstance(tabs)
        // A null group id is sent as an empty string; the request is not skipped.
        return groupWebServices.fetchGroupDocumentation(groupId ?: "", false)
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        if (result == null) return
        // Only a String result reaches showGroupTree, together with firstCall.
        if (result !is String) return
        LB_Activity_Tabs.showGroupTree(tabs, this.group, result, firstCall)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        if (firstCall) {
            // Later calls, or a first call on another tab, leave the progress bar as it is.
            if (GlobalState.instance.isDocumentationTab) {
                ViewUtils
                    .setVisibleOrGone(
                        tabs.adapter
                            .treeProgressBar, true
                    )
            }
        }
    }
}
