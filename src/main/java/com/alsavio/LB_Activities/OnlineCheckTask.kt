/*
 * Checks connectivity in the background and switches the app's login status to match. A false
 * result from checkConnection means the connection works. The app then goes online, schedules a
 * group refresh, re-enables the sync controls, syncs pending groups and reloads the current tab.
 * True sets offline mode and shows an error dialog. Either way the tabs are refreshed, but a null
 * or non-Boolean result changes nothing at all.
 */
package com.alsavio.LB_Activities

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import app.belvenor.DocumentService
import app.resources.ViewIds
import app.util.ViewUtils
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.ViewerState

/**
 * This AsyncTask checks whether the connection is available again and switches the app to online
 * or offline mode accordingly.
 */
@SuppressLint("StaticFieldLeak")
internal class OnlineCheckTask(private val tabs: LB_Activity_Tabs) : ContextTask(tabs) {
    override fun doInBackground(vararg params: Any?): Any {
        super.doInBackground(*params)
        ViewUtils.logEvent("AddingAsyncTask", "mMessageReceiver")
        return DocumentService.INSTANCE.checkConnection(tabs)
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        if (result == null) return
        if (result !is Boolean) return
        val errorCode = result
        // The result is an error flag, so false is the online case.
        if (errorCode == false) {
            // The status is online before the refresh, pending-group sync and tab reload below
            // run.
            LBApplication.getApplication(tabs)?.loginStatus =
                CountryContacts.ConnectionMode.ModeOnline
            tabs.groupState?.scheduleGroupRefresh()
            // The sync indicator is enabled here and shown further down only when the layout
            // contains it.
            if (this.tabs.findViewById<View>(ViewIds.syncIndicator) != null)
                ViewUtils.setEnabledWithAlpha(
                    this.tabs.findViewById<View>(ViewIds.syncIndicator) as ImageView,
                    true
                )
            val viewUtils = ViewUtils
            viewUtils.setEnabledWithAlpha(tabs.meetingsFragment.getReSyncImage(), true)
            LBApplication.getApplication(tabs)?.syncPendingGroups()
            tabs.meetingsFragment.refreshSyncUi()
            if (this.tabs.findViewById<View>(ViewIds.syncIndicator) != null)
                viewUtils.setVisibleOrGone(
                    this.tabs.findViewById<View>(ViewIds.syncIndicator) as ImageView,
                    true
                )

            LB_Activity_Tabs.loadGroupContent(
                tabs,
                LBApplication.getApplication(tabs)?.groupModel,
                GlobalState.instance.currentTab,
                true
            )
            // Marks metadata as synchronizing once the current tab's content has been requested
            // again.
            ViewerState.instance.syncState = ViewerState.SyncState.metadataAreSynchronizing
            // Attendee detail actions are re-enabled only when a details view exists.
            if (LB_Activity_Tabs.getAttendeesFragment(tabs).getDetailsView() != null) {
                LB_Activity_Tabs.getAttendeesFragment(tabs).getDetailsView()?.setActionsEnabled(true)
            }
        } else {
            LBApplication.getApplication(tabs)?.loginStatus =
                CountryContacts.ConnectionMode.ModeOffline
            ViewUtils.showErrorDialog(tabs)
        }
        LB_Activity_Tabs.refreshTabs(tabs)
    }

}
