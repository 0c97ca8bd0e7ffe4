package com.alsavio.LB_Activities

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.alsavio.Calendar.CustomCalendarView
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.TenantButton
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.R
import app.resources.ViewIds
import app.dialogs.DeleteOfflineDataDialog
import app.dialogs.LogOutConfirmDialog
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.PanelCollapseListener
import app.pdf.viewer.ToolsFragment
import app.callbacks.DialogActions
import app.callbacks.DialogDismissCallback
import app.callbacks.ItemListener
import app.callbacks.JsonCallback
import app.callbacks.LoadCallback
import app.callbacks.RefreshCallback
import app.callbacks.ResetCallback
import app.callbacks.StateCallback
import app.callbacks.VoteCallback
import app.session.OfflineSyncController
import app.session.UserRepository
import app.meeting.GroupInfo
import app.meeting.Vote
import app.belvenor.ChatSession
import app.belvenor.ConnectivityReceiver
import app.belvenor.WebServiceClient
import app.util.ViewHelper
import app.util.ViewUtils
import app.adapters.MyAccountAdapter
import app.adapters.TenantSelectorAdapter

class LB_Activity_Tabs : RefreshCallback, ResetCallback, DialogDismissCallback, ItemListener,
    LoadCallback, StateCallback, JsonCallback, VoteCallback, DialogActions,
    AbstractBaseFragment() {
    /**
     * A null state is resolved from the connection mode: online means metadata is synchronizing,
     * otherwise there is no connection.
     */
    private fun updateSyncStatus(state: ViewerState.SyncState?) {
        var resolvedState = state
        if (resolvedState == null) {
            val app = LBApplication.getApplication(this)
            resolvedState = if (app != null && app.isOnlineMode) {
                ViewerState.SyncState.metadataAreSynchronizing
            } else {
                ViewerState.SyncState.noConnection
            }
        }
        // The state is recorded before any status-bar check, so it is kept even when no status bar
        // exists to show it.
        ViewerState.updateSyncState(resolvedState)
        var action: Runnable? = null
        // Only the group-increment and download-count states reach the posted runnable; every
        // other branch updates the bar directly or returns.
        when (resolvedState) {
            ViewerState.SyncState.metadataAreSynchronizing -> {
                if (ViewerState.currentStatusBar != null) {
                    ViewerState.currentStatusBar?.showSyncing()
                }
                return
            }
            ViewerState.SyncState.groupSyncedIncrement -> if (ViewerState.currentStatusBar != null) {
                action = Runnable { ViewerState.currentStatusBar?.showGroupSyncProgress() }
            } else {
                return
            }
            ViewerState.SyncState.documentDownloadCount -> {
                // While documents download, the viewer is paused and loading is cleared; the
                // all-downloaded branch reverses both.
                ViewerState.setPaused(true)
                ViewerState.setLoading(false)
                if (ViewerState.currentStatusBar != null) {
                    action = Runnable { ViewerState.currentStatusBar?.updateDownloadPercentage() }
                } else {
                    return
                }
            }
            ViewerState.SyncState.allDocumentsDownloaded -> {
                // Finishing all downloads starts the group sync task before the viewer resumes.
                groupManager?.startSyncTask()
                ViewerState.setPaused(false)
                ViewerState.setLoading(true)
                if (ViewerState.currentStatusBar != null) {
                    ViewerState.currentStatusBar?.showSyncComplete()
                }
                return
            }
            ViewerState.SyncState.noConnection -> {
                if (ViewerState.currentStatusBar != null) {
                    ViewerState.currentStatusBar?.showOffline()
                }
                return
            }
            else -> return
        }
        // The action is never null here, because every branch that leaves it unset returns first.
        runOnUiThread(action)
    }

    private fun bindProfileName(profileName: TextView) {
        val app = LBApplication.getApplication(this)
        val loggedUser = app?.userSession?.loggedUser
        // Without a logged user the name stays unset and a refresh is triggered instead.
        if (loggedUser == null) {
            onRefresh()
            return
        }
        ViewUtils.setTextSafe(profileName, loggedUser.displayName)
    }

    private fun loadProfileImage() {
        // Skipped while loading; the bitmap is kept so the same one backs the avatar view.
        if (isLoading) return
        val loggedUser = LBApplication.getApplication(this)?.userSession?.loggedUser
        if (loggedUser != null) {
            avatarBitmap = membersManager.loadPicture(loggedUser)
            avatarView?.setImageBitmap(avatarBitmap)
        }
    }

    private fun onTenantClicked(groupNames: ArrayList<String>, button: TenantButton, titleImagePanel: View) {
        popupWindow = PopupWindow(this)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.group_select_layout, null, false)
        val searchInput = popupView.findViewById<EditText>(R.id.search_group)
        val listView = popupView.findViewById<ExpandableListView>(R.id.group_list_view)
        val adapter = TenantSelectorAdapter(applicationContext, TenantSelectorAdapter.groupMapFor(this, groupNames))
        listView.setAdapter(adapter)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering runs on every keystroke against the adapter currently attached to the
                // list.
                val expandableListAdapter = listView.expandableListAdapter as TenantSelectorAdapter
                expandableListAdapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // All groups are expanded up front, so matching tenants are visible without tapping a
        // header.
        val groupCount = listView.expandableListAdapter.groupCount
        if (groupCount > 0) {
            for (i in 0 until groupCount) {
                listView.expandGroup(i)
            }
        }
        listView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val selectedTenant = listView.expandableListAdapter.getChild(groupPosition, childPosition).toString()
            button.setTenant(selectedTenant)
            var targetGroupName = ""
            val app = appContext?.let { LBApplication.getApplication(it) }
            val repositories = app?.groupRepositories ?: emptyMap()
            // The loop does not stop at a match, so when several repositories contain the tenant,
            // the last one in map order wins. It stays an empty string when none match.
            for (entry in repositories.entries) {
                val candidate = entry.value
                val matching = ViewUtils.findKeyByValue(candidate.groups, selectedTenant)
                if (matching != null) {
                    targetGroupName = matching
                }
            }
            val ctx = appContext
            if (ctx != null) {
                // The returned entry holds the base URL at index 0 and the group info at index 1.
                val repositoryInfo = OfflineSyncController.lookup
                    .findGroupEntry(targetGroupName, LBApplication.getApplication(ctx)?.groupRepositories)
                // The chosen group lives on another server: switch session, base URL and user to it
                if (repositoryInfo?.get(0) != getGroupState()?.userGroups?.session?.baseUrl) {
                    for ((key, value) in (LBApplication.getApplication(ctx)?.groupRepositories ?: emptyMap())) {
                        if (key == repositoryInfo?.get(0)) {
                            val resolvedBaseUrl = repositoryInfo!![0].toString()
                            // Chat state is cleared before the session, base URL and user are
                            // switched, so nothing from the previous server carries over.
                            ChatSession.clear()
                            WebServiceClient.instance.setSession(appContext, value.session)
                            WebServiceClient.instance.setBaseUrl(appContext, resolvedBaseUrl)
                            LBApplication.getApplication(ctx)?.setUserModel(value.session)
                            // The logged user is looked up by the new base URL, so it matches the
                            // switched session.
                            LBApplication.getApplication(ctx)?.loggedUser = LBApplication.getApplication(ctx)?.userModels?.get(resolvedBaseUrl)
                            LBApplication.getApplication(ctx)?.setGroupRepository(value)
                            getGroupState()?.setUserGroups(value)
                        }
                    }
                }
                // The current group is kept when the entry carries no group info.
                getGroupState()?.setCurrentGroup(
                    if (repositoryInfo?.get(1) != null) repositoryInfo[1] as GroupInfo else getGroupState()?.currentGroup
                )
                popupWindow?.dismiss()
                selectCalendar(targetGroupName, getGroupState()?.currentGroup)
                // A fresh adapter drops any search filter, so the list opens unfiltered next time.
                listView.setAdapter(TenantSelectorAdapter(applicationContext, TenantSelectorAdapter.groupMapFor(this, groupNames)))
            }
            // Returns false, so the click is reported as not consumed.
            false
        }
        popupWindow?.contentView = popupView
        popupWindow?.width = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow?.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Focusable lets the search field take keyboard input, and a touch outside dismisses the
        // popup.
        popupWindow?.isFocusable = true
        popupWindow?.setBackgroundDrawable(null)
        // The popup sits just under the toolbar, aligned with the button's left edge. For example,
        // a toolbar of 112 px plus 10 sp at scale 2 (20 px) gives an offset of 132 px.
        val verticalOffset = (ViewUtils.spToPx(10, this) +
                applicationContext.resources.getDimension(R.dimen.activity_toolbar_height)).toInt()
        val anchor = IntArray(2)
        button.getLocationOnScreen(anchor)
        val xOffset = anchor[0]
        popupWindow?.showAtLocation(popupView, Gravity.NO_GRAVITY, xOffset, verticalOffset)
    }

    /**
     * Created on first access and cached in canSyncDocumentation, so every caller shares one
     * instance.
     */
    private val membersManager: UserRepository
        get() {
            if (canSyncDocumentation == null) {
                canSyncDocumentation = UserRepository(this)
            }
            return canSyncDocumentation!!
        }

    private fun onCalendarDateSelected(calendarView: CustomCalendarView, selectedDate: String, compareDate: Boolean, monthNumber: Int, year: Int) {
        // The flag is set before the month loads, so the load sees the data as ready.
        calendarDataReady = true
        loadCalendarMonth(calendarView, selectedDate, compareDate, monthNumber, year)
    }

    private fun onAccountButtonClick(accountButton: View) {
        showAccountMenu()
    }

    private fun showAccountMenu() {
        val listPopupWindow = ListPopupWindow(this)
        val items = ArrayList<String>()
        items.add(resources.getString(R.string.MY_ACCOUNT_TITLE))
        val app = LBApplication.getApplication(this)
        // Deleting offline data is offered only in offline mode, so the list length and positions
        // vary.
        if (app != null && !app.isOnlineMode) {
            items.add(resources.getString(R.string.UNSYNC_ALL_DATA))
        }
        items.add(resources.getString(R.string.DISCONNECT))
        val adapter = MyAccountAdapter(this, items)
        listPopupWindow.setAnchorView(findViewById(ViewIds.profileLayout))
        listPopupWindow.setAdapter(adapter)
        listPopupWindow.width = resources.getDimension(R.dimen.my_account_layout_width).toInt()
        listPopupWindow.setOnItemClickListener { _, view, _, _ ->
            listPopupWindow.dismiss()
            // Rows are matched by their displayed text rather than position, because the menu
            // items differ between modes.
            if (view is RelativeLayout) {
                val textView = view.findViewById<View>(R.id.my_account_row_text_view) as TextView
                val text = textView.text.toString()
                when {
                    ViewUtils.equalsIgnoreCase(text, resources.getString(R.string.MY_ACCOUNT_TITLE)) -> openProfile()
                    ViewUtils.equalsIgnoreCase(text, resources.getString(R.string.DISCONNECT)) -> {
                        val current = LBApplication.getApplication(this)
                        val syncManager = current?.userTracker
                        // A confirmation is asked only while a sync is in progress; otherwise the
                        // tabs are reset at once.
                        if (current != null && syncManager != null && syncManager.isSyncing) {
                            showDisconnectConfirm()
                        } else {
                            resetTabs()
                        }
                    }
                    ViewUtils.equalsIgnoreCase(text, resources.getString(R.string.UNSYNC_ALL_DATA)) -> showUnsyncDialog()
                }
            }
        }
        listPopupWindow.show()
    }

    private fun showDisconnectConfirm() {
        // No dialog is shown once the activity is finishing.
        if (isFinishing) return
        LogOutConfirmDialog(this, this).show()
    }

    private fun showUnsyncDialog() {
        if (isFinishing) return
        DeleteOfflineDataDialog(this, this).show()
    }

    private fun setUpViews() {
        val app = LBApplication.getApplication(this)
        app?.addLog(LogEvent("$logTag setViewElements"))
        findViewById<RelativeLayout>(ViewIds.documentsTabLayout).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(ViewIds.meetingsTabLayout).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(ViewIds.toolsTabLayout).setOnClickListener(clickListener)
        // The next tab is hidden but still gets its listener, so it responds if it is shown later.
        findViewById<LinearLayout>(ViewIds.nextTabLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.nextTabLayout).setOnClickListener(accountRowClickListener)
        val avatar = findViewById<ImageView>(ViewIds.avatarImageView)
        avatar?.let {
            it.setOnClickListener(avatarClickListener)
            // In offline mode the avatar is both dimmed and removed from the layout.
            ViewUtils.setViewEnabledAlpha(it, app != null && app.isOnlineMode)
            ViewUtils.setVisibleOrGone(it, app != null && app.isOnlineMode)
        }
        ViewHelper.selectTab(R.id.home_tab_image_view, this)
        findViewById<RelativeLayout>(ViewIds.annotationsTabLayout).setOnClickListener(clickListener)
        findViewById<ImageView>(ViewIds.annotationsTabIcon).setOnClickListener(clickListener)
        findViewById<ImageView>(ViewIds.homeTabIcon).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(ViewIds.homeTabLayout).setOnClickListener(clickListener)
        val profileLayout = findViewById<View>(ViewIds.profileLayout)
        avatarView = profileLayout.findViewById<View>(R.id.profile_round_image_view) as Circular_Image_View
        val profileNameView = profileLayout.findViewById<View>(R.id.profile_name_text_view) as? TextView
        // When the profile layout has no name view, the avatar alone takes the profile click.
        if (profileNameView != null) {
            profileLayout.setOnClickListener(tabClickListener)
            bindProfileName(profileNameView)
        } else {
            avatarView?.setOnClickListener(tabClickListener)
        }
        resetSupportButton()
    }

    private var canSyncDocumentation: UserRepository? = null
    private var asyncTask: AsyncTask<*, *, *>? = null
    private var initialLoadDone: Boolean = false
    private var dataHelper: PanelCollapseListener? = null
    private var groupManager: OfflineSyncController? = null
    private var popupWindow: PopupWindow? = null
    private var customPanel: CustomProgressDialog? = null
    private var appContext: Context? = null
    private var documentationViewLayout: View? = null
    private var currentVote: Vote? = null
    private var accountInfo: ConnectivityReceiver? = null
    private var avatarView: Circular_Image_View? = null
    private var avatarBitmap: Bitmap? = null
    private var calendarData: CountryContacts.VoteKind? = null
    private var isLoading: Boolean = false
    private var calendarDataReady: Boolean = false
    private val logTag: String
    private val meetingsFragment: MeetingsFragment
    private val messageHandler: ToolsFragment
    private val clickListener: View.OnClickListener
    private val avatarClickListener: View.OnClickListener
    private val groupItemClickListener: AdapterView.OnItemClickListener
    private val tabClickListener: View.OnClickListener
    private val connectivityBroadcastReceiver: ConnectivityBroadcastReceiver
    private val syncDoneReceiver: SyncDoneReceiver
    private val statusBarReceiver: StatusBarReceiver
    private val accountRowClickListener: View.OnClickListener
}
