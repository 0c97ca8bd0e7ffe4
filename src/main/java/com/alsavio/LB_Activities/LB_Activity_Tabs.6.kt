package com.alsavio.LB_Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.resources.ViewIds
import app.core.dialogs.FullCalendarFragment
import app.core.fragments.AttendeesFragment
import app.pdf.viewer.DocumentationFragment
import app.core.fragments.HelperFragment
import app.pdf.viewer.MeetingsFragment
import app.core.fragments.MembersFragment
import app.pdf.viewer.MyAnnotationsFragment
import app.core.fragments.Tools_Tab_Fragment
import app.core.listeners.CalendarListener
import app.core.listeners.ConnectionListener
import app.core.listeners.DialogListener
import app.core.listeners.FingerprintListener
import app.core.listeners.LogoutListener
import app.core.listeners.NavigationListener
import app.core.listeners.SearchListener
import app.core.listeners.TabListener
import app.core.listeners.VoteListener
import app.session.FingerprintAuthenticator
import app.core.managers.GroupManager
import app.session.LocalMeetingsManager
import app.core.managers.StorageManager
import app.meeting.Meeting
import app.core.models.Session
import app.meeting.Vote
import app.core.network.AccountInfo
import app.core.network.ChatManager
import app.belvenor.DocumentService
import app.belvenor.WebServiceClient
import app.core.utils.DataUtils
import app.core.utils.DateFormatter
import app.core.utils.UiUtils
import app.util.ViewUtils
import com.alsavio.Calendar.CustomCalendarView
import com.alsavio.LB_Custom_Views.LoadingDialog
import com.alsavio.LB_Custom_Views.TenantButton
import com.alsavio.LB_Custom_Views.VoteView
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Objects.AsyncTaskInfo
import com.alsavio.LB_Objects.CalendarInfo
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.R
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class LB_Activity_Tabs : BaseActivity()
    , SearchListener
    , VoteListener
    , LogoutListener
    , ConnectionListener
    , DialogListener
    , FingerprintListener
    , CalendarListener
    , TabListener
    , NavigationListener
{
    private lateinit var logTag: String

    private var meetingsManager: LocalMeetingsManager? = null
    private var isReceiverRegistered = false
    private var refreshPending = false
    private var pictureImage: ImageView? = null
    private var tabsLayout: LinearLayout? = null
    private var dataHelper: HelperFragment? = null
    private var currentMeetingId = ""
    private var currentPage = 0
    private lateinit var adapter: DocumentationFragment
    private lateinit var attendeesFragment: AttendeesFragment
    private var initialLoadDone = false
    private var calendarDataReady = false
    private var groupsData: Session? = null
    private var calendarData: CalendarInfo.Item? = null
    private var activeDialog: FullCalendarFragment? = null
    private var runningTask: AsyncTask<*, *, *>? = null

    private var fragmentTags: Array<String>? = null
    private lateinit var fragmentTagList: ArrayList<String>
    private lateinit var messageHandler: Tools_Tab_Fragment
    private lateinit var annotationsFragment: MyAnnotationsFragment
    private lateinit var agendaFragment: MembersFragment
    private lateinit var meetingsFragment: MeetingsFragment
    private var autoLoggedOut = false
    private var currentView: View? = null
    private var dividerView: View? = null
    private var currentVote: Vote? = null
    private var accountInfo: AccountInfo? = null

    private fun setSessionCookie() {
        try {
            // Any malformed base URL is caught below and leaves the cookie unset.
            val url = URL(WebServiceClient.getInstance().baseUrl)
            val host = url.host

            val cookieManager = CookieManager.getInstance()
            val cookieName = groupsData?.sessionName
            val cookieValue = groupsData?.sessionId
            // Call only after groupsData is set: a Kotlin string template renders a null name or
            // id as the text "null".
            val cookieString = "$cookieName=$cookieValue; domain=$host"
            // The cookie is stored under the bare host, and its domain attribute names the same
            // host.
            cookieManager.setCookie(host, cookieString)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }

    // The month here is 1-based, so 1 maps to Calendar.MONTH 0. For example, 3 becomes 2, the
    // first of March at 00:00:00.
    private fun getMonthStartMillis(enumerated_month: Int, year: Int): Long {
        val calendar = Calendar.getInstance()
        // MONTH is set before YEAR and DAY_OF_MONTH. The lenient Calendar resolves all the fields
        // together when getTime() runs.
        calendar.set(Calendar.MONTH, enumerated_month - 1)
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return ViewUtils.instance.parseLongOrZero(DateFormatter.dateToUnixString(calendar.getTime()))
    }

    // The month here is used as a Calendar.MONTH value. Passing a 1-based month gives the first
    // day of the following month, which loadCalendarMonth uses as the end bound.
    private fun getMonthStartMillisZeroIndexed(month: Int, year: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.YEAR, year)
        // For the Gregorian calendar the actual minimum of DATE is 1.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE))
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return ViewUtils.instance.parseLongOrZero(DateFormatter.dateToUnixString(calendar.getTime()))
    }

    private fun syncUserData() {
        try {
            // Exceptions thrown while creating or starting the sync task are logged. Failures
            // inside the sync itself are not caught here.
            object : ContextTask(this) {

                override fun doInBackground(vararg params: Any?): Boolean? {
                    super.doInBackground(*params)
                    DocumentService.sync(this@LB_Activity_Tabs as Context)
                    return true
                }
            }.execute()
        } catch (e: Exception) {
            ViewUtils.instance.logException(e)
        }
    }

    private fun applyToolsResponse(response: JSONObject?) {
        val app = LBApplication.getInstance(this@LB_Activity_Tabs)
        app?.currentGroup?.updateFromJson(response)

        // The cast below throws if no fragment is tagged "tools_fragment" while the tools tab
        // counts as active.
        if ((GlobalState.instance).isToolsTabActive()) {
            val fragment = supportFragmentManager.findFragmentByTag("tools_fragment")
            (fragment as Tools_Tab_Fragment).refresh()
        }
    }

    // Reading this has a side effect. A pending deep link always wins and does not consume the
    // first-load flag. Otherwise the first read returns the tenant name, and later reads return
    // "".
    private val notificationToken: String
        get() {
            if (DeepLinkHandler.INSTANCE.hasPendingLink())
                return DeepLinkHandler.INSTANCE.getPendingLink()

            if (!initialLoadDone) {
                initialLoadDone = true
                return getTenantName()
            }
            return ""
        }

    private fun requestGroupLogo(url: String, groupId: String, makeAnnotateButtonVisible: Boolean) {
        val app = LBApplication.getInstance(this)
        // The task is recorded with the application before it starts, so the record exists while
        // the logo loads.
        app?.addAsyncTask(AsyncTaskInfo(logTag + " makeGroupLogoWebServiceCall"))

        LB_Activity_Tabs_GroupLogoTask(makeAnnotateButtonVisible, this, groupId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    var groupState: GroupManager? = null
        private set

    override fun onCancel() {
        val fingerprintAuthenticator = FingerprintAuthenticator.getInstance(this@LB_Activity_Tabs)
        fingerprintAuthenticator.markRequested()
    }

    fun getOverlayView(): View? {
        return currentView
    }

    // In tenant-button mode the toolbar is hidden, and the event view is only ever hidden, never
    // shown. In the other mode the event view shows exactly when meetingsEventTappable is true.
    fun setTabLayoutVisibility(tenantButtonVisible: Boolean, meetingsEventTappable: Boolean) {
        if (tenantButtonVisible) {
            val topToolBar = findViewById<LinearLayout?>(ViewIds.topToolbar)

            topToolBar?.setVisibility(View.GONE)
            val tenantButton = findViewById<TenantButton?>(ViewIds.tenantButton)
            if (tenantButton != null) {
                tenantButton.setVisibility(View.VISIBLE)
            }

            if (meetingsEventTappable) {
                val currentDialogCalendarEventView = findViewById<TextView>(ViewIds.calendarEventView)
                if (currentDialogCalendarEventView != null) {
                    currentDialogCalendarEventView.setVisibility(View.GONE)
                }
            }
        } else {
            val topToolbar = findViewById<LinearLayout>(ViewIds.topToolbar)
            if (topToolbar != null) {
                topToolbar.setVisibility(View.VISIBLE)
            }
            val titleOnlyButton = findViewById<TenantButton?>(ViewIds.tenantButton)
            if (titleOnlyButton != null) {
                titleOnlyButton.setVisibility(View.GONE)
            }

            val currentDialogCalendarEventView = findViewById<TextView>(ViewIds.calendarEventView)
            if (currentDialogCalendarEventView != null) {
                currentDialogCalendarEventView.setVisibility(if (meetingsEventTappable) View.VISIBLE else View.GONE)
            }

            // This is the toolbar again, not a separate button. The listener is replaced on every
            // call.
            val closeButton = findViewById<LinearLayout?>(ViewIds.topToolbar)
            if (closeButton != null) {
                closeButton.setOnClickListener { view -> onTopToolbarClicked(view) }
            }
        }
    }

    var tabsLayoutProperty: LinearLayout?
        get() = tabsLayout
        set(tabsLayout) {
            this.tabsLayout = tabsLayout
        }

    var tabsImageView: ImageView?
        get() = pictureImage
        set(pictureImage) {
            this.pictureImage = pictureImage
        }

    fun setTabIndex(index: Int) {
        currentPage = index
    }

    fun getMeetingsTab(): MeetingsFragment {
        return meetingsFragment
    }

    // "Filter" is only added when present, and it is sent as JSON text. The receiver must treat it
    // as optional.
    override fun onJsonLoaded(search_query: String, filter: JSONArray?) {
        val searchIntent = Intent(this@LB_Activity_Tabs, SearchResultsActivity::class.java)
            .putExtra("SearchQuery", search_query)
        if (filter != null) searchIntent.putExtra("Filter", filter.toString())
        startActivity(searchIntent)
    }

    fun loadCalendarMonth(
        customCalendarView: CustomCalendarView,
        date: String,
        useServerFetch: Boolean,
        displayMonth: Int,
        displayYear: Int
    ) {
        val app = LBApplication.getInstance(this@LB_Activity_Tabs)
        val isOnline = app != null && app.isOnline()

        if (isOnline) {
            // Retry shortly until the calendar data is ready
            if (!calendarDataReady) {
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the main thread. The retry passes the same arguments each
                // time.
                Handler().postDelayed({
                    onCalendarDateSelected(customCalendarView, date, useServerFetch, displayMonth, displayYear)
                }, 500)
                return
            }

            val state = GlobalState.instance
            // The cache is keyed by the date string exactly as passed in.
            if (state.calendarCache != null && state.calendarCache!!.containsKey(date)) {
                customCalendarView.setEvents(state.calendarCache?.get(date))
            } else {
                app?.addAsyncTask(AsyncTaskInfo(logTag + " getMonthDataForCalendar"))
                LB_Activity_Tabs_CalendarLoadTask(useServerFetch, this@LB_Activity_Tabs, date, customCalendarView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            // The range covers one displayed month. displayMonth 3 gives start at the first of
            // March and end at the first of April. displayMonth 12 gives end at January 1 of the
            // next year, because the lenient Calendar rolls month 12 over.
            val start = getMonthStartMillis(displayMonth, displayYear)
            val end = getMonthStartMillisZeroIndexed(displayMonth, displayYear)
            // With no account, an empty list is passed on, so the calendar is cleared rather than
            // left stale.
            val meetings = groupState?.account?.let {
                localMeetingsManager.getEventsBetween(start, end, it)
            } ?: ArrayList()

            DataUtils.instance.prepareCalendarEvents(meetings).let {
                customCalendarView.setEvents(it)
            }
        }
    }

    var pendingTabs: HelperFragment?
        get() = dataHelper
        set(dataHelper) {
            this.dataHelper = dataHelper
        }

    fun setSelectedSection(meetingId: String) {
        currentMeetingId = meetingId
    }

    fun getDividerViewProperty(): View? {
        return dividerView
    }

    // The manager is fetched once and cached for the lifetime of this activity.
    val localMeetingsManager: LocalMeetingsManager
        get() {
            if (meetingsManager == null) {
                meetingsManager = LocalMeetingsManager.getInstance(this)
            }
            return meetingsManager as LocalMeetingsManager
        }

    // When authorized, the selected tab is restored and the receiver flag is reset.
    override fun onStateChanged(authorized: Boolean) {
        setSearchVisible(authorized)

        if (authorized) {
            restoreSelectedTab()
            isReceiverRegistered = false
        }
    }

    fun getFragmentTagList(): ArrayList<String> {
        return fragmentTagList
    }

    override fun onVoteUp(vote: Vote, lb_vote_dialog_fragment: VoteView) {
        cancelVote(lb_vote_dialog_fragment, vote)
    }

    fun getSelectedSection(): String {
        return currentMeetingId
    }

    // Dismissing this dialog always ends the session.
    override fun onDialogDismissed(dialog: Dialog) {
        val tools = ViewUtils.instance

        tools.dismissDialog(dialog)
        DocumentService.logout(this@LB_Activity_Tabs)
    }

    var calendarDataProperty: CalendarInfo.Item?
        get() = calendarData
        set(data) {
            calendarData = data
        }

    fun showDocumentationTab() {
        UiUtils.instance.selectTab(R.id.documentation_tab_image_view, this)
        (GlobalState.instance).setCurrentTab("Documentation")

        // The history is restored before the documentation load so the load starts from the saved
        // position.
        if (adapter.isHidden) {
            attachOrDetachFragments(arrayOf("documentation_fragment"), fragmentTags)

            try {
                val state = GlobalState.instance
                val currentSection = JSONArray(state.documentationHistory)
                adapter.restoreHistory(currentSection)

                val app = LBApplication.getInstance(this@LB_Activity_Tabs)
                // An empty nid makes toInt() throw NumberFormatException. That is caught below,
                // and the adapter is reset.
                val selectedTab = app?.currentGroup?.nid ?: ""

                loadDocumentation(selectedTab.toInt(), state.currentTid, null)
            } catch (e: Exception) {
                ViewUtils.instance.logException(e)
                adapter.reset()
            }
        }
        updateTopToolbar()
        (ViewerState.instance).updateStatusBar(adapter.getStatusBar())
    }

    fun showHomeTab() {
        UiUtils.instance.selectTab(R.id.home_tab_image_view, this)
        (GlobalState.instance).setCurrentTab("Home")

        // Files are deleted before the home fragment is attached.
        StorageManager.deleteFileEverywhere(applicationContext)

        val homeFragment: Fragment? = getHomeFragment()
        if (homeFragment != null && homeFragment.isHidden) {
            attachOrDetachFragments(arrayOf("home_fragment"), fragmentTags)
            updateHomeFragment(getHomeFragment())
        }
        updateTopToolbar()

        (ViewerState.instance).updateStatusBar(getHomeFragment()?.getStatusBar())
    }

    fun showMeetingsTab(updateContent: Boolean) {
        UiUtils.instance.selectTab(R.id.meetings_tab_image_view, this)
        (GlobalState.instance).setCurrentTab("Meetings")

        if (meetingsFragment.isHidden) {
            attachOrDetachFragments(arrayOf("meetings_fragment"), fragmentTags)

            if (updateContent) {
                // A missing group falls back to the key "" for both meetings and dates.
                meetingsFragment.setMeetings(localMeetingsManager.getMeetings(groupState?.group?.nid ?: ""),
                    localMeetingsManager.getMeetingDates(groupState?.group?.nid ?: ""))
            }

            // Connect the chat once if no connection exists yet
            if (ChatManager.getInstance(this@LB_Activity_Tabs)?.connection == null) {
                // A connection is requested only when none exists, so re-entering the tab does not
                // open a second one.
                ChatManager.getInstance(this@LB_Activity_Tabs)?.connect(this@LB_Activity_Tabs)
            }
            if (ViewUtils.instance.isChatEnabled(this@LB_Activity_Tabs)) showChatButton()
        }

        (ViewerState.instance).updateStatusBar(meetingsFragment.getStatusBar())
    }

    fun showFullCalendar() {
        FullCalendarFragment().show(supportFragmentManager, "full_calendar_fragment")
    }

    fun setRefreshPending(pending: Boolean) {
        refreshPending = pending
    }

    fun showAnnotationsTab() {
        UiUtils.instance.selectTab(R.id.my_annotations_tab_image_view, this)
        (GlobalState.instance).setCurrentTab("MyAnnotations")

        if (annotationsFragment.isHidden) {
            attachOrDetachFragments(arrayOf("my_annotations_fragment_tag"), fragmentTags)
        }
        updateTopToolbar()

        (ViewerState.instance).updateStatusBar(annotationsFragment.getStatusBar())
    }

    fun showCalendarEvents(year: Int, month: Int, lbCalendarArrayList: ArrayList<Meeting>, fullCalendarFragment: FullCalendarFragment) {
        val app = LBApplication.getInstance(this@LB_Activity_Tabs)
        app?.addAsyncTask(AsyncTaskInfo(logTag + " popCalendarInfoDateDialog"))

        // The dialog is stored before the meeting list opens, so handlers of that list can find
        // it.
        activeDialog = fullCalendarFragment
        showMeetingListDialog(lbCalendarArrayList, year, month)
    }

    fun showChatButton() {
        val chatButton = findViewById<FrameLayout>(R.id.dilichat)
        val fragment = ChatManager.getInstance(this@LB_Activity_Tabs)

        if (fragment != null && fragment.isEnabled) {
            chatButton.visibility = View.VISIBLE
            chatButton.setOnClickListener { toggleChat(chatButton, it) }
        } else {
            chatButton.visibility = View.GONE
        }
    }

    override fun logout() {
        // Storage is cleared on a pool thread. The loading dialog is shown before the clear, and
        // the login screen opens only after the clear returns.
        object : AsyncTask<Void?, Void?, Boolean?>() {
            override fun onPreExecute() {
                loadingDialog = LoadingDialog(this@LB_Activity_Tabs)
                val state = loadingDialog
                if (state != null)
                    UiUtils.instance.showProgress(state, resources.getString(R.string.LOADING))
            }

            override fun doInBackground(vararg params: Void?): Boolean {
                StorageManager.clearAll(applicationContext, false)
                return true
            }

            override fun onPostExecute(result: Boolean?) {
                val tools = ViewUtils.instance
                tools.dismissDialog(loadingDialog)
                tools.openActivity(this@LB_Activity_Tabs, LB_Activity_Login::class.java)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // With purgeData false, only the tab selection and file deletion run. The fragment, toolbar
    // and status bar are left as they are.
    fun showToolsTab(purgeData: Boolean) {
        UiUtils.instance.selectTab(R.id.tools_tab_image_view, this)
        (GlobalState.instance).setCurrentTab("Tools")

        StorageManager.deleteFileEverywhere(applicationContext)
        if (purgeData){
            if (messageHandler.isHidden) attachOrDetachFragments(arrayOf("tools_fragment"), fragmentTags)
            updateTopToolbar()

            (ViewerState.instance).updateStatusBar(messageHandler.getStatusBar())
        }
    }

    // Both the progress dialog and the passed dialog are dismissed on every outcome.
    fun purgeNotes(dialog: Dialog) {
        val app = LBApplication.getInstance(this)
        app?.addAsyncTask(AsyncTaskInfo(logTag + " purgeNotes"))

        object : ContextTask(this@LB_Activity_Tabs) {
            override fun onPreExecute() {
                super.onPreExecute()
                ViewUtils.instance.log("AddingAsyncTask", "purgeNotes")

                loadingDialog = LoadingDialog(this@LB_Activity_Tabs)
                val state = loadingDialog

                if (state != null)
                    UiUtils.instance.showProgress(state, resources.getString(R.string.LOADING))
            }

            override fun doInBackground(vararg params: Any?): String? {
                super.doInBackground(*params)
                try {
                    val response = WebServiceClient.getInstance().sendRequest(WebServiceClient.HttpVerb.Delete, "api/app_service/annotations/purge", null, false, false)

                    // Both a non-success status and an IOException yield null, which shows a
                    // server error.
                    if (WebServiceClient.isSuccessful(response))
                        return ViewUtils.instance.readBody(response)
                } catch (e: IOException) {
                    ViewUtils.instance.logException(e)
                }
                return null
            }

            override fun onPostExecute(responseObject: Any?) {
                super.onPostExecute(responseObject)

                val tools = ViewUtils.instance
                tools.dismissDialog(loadingDialog)
                tools.dismissDialog(dialog)

                if (responseObject == null) {
                    tools.showServerError(this@LB_Activity_Tabs);
                } else if (responseObject is String && DataUtils.instance.isSuccess(responseObject)) {
                    annotationsFragment.reload()
                    refreshDocumentsView()
                }
            }
        } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun showMembersTab() {
        // Unlike the other tabs, this one does not change the selected tab or the current-tab name
        // in GlobalState.
        updateTopToolbar(true, resources.getString(R.string.MEMBERS), resources.getString(R.string.BACK));

        if (agendaFragment.isHidden) {
            attachOrDetachFragments(arrayOf("members_fragment_tag"), fragmentTags)
        }
    }

}
