/*
 * Drives a meetings screen that lists upcoming and archived meetings, shows the chosen meeting's
 * details, quorum and agenda tree, and opens agenda documents or survey nodes in a viewer. A click
 * on a list row stores the meeting as the application's documentRepository and asks the host
 * activity to retrieve its information. updateMeetingsFragmentRightView then fills the header, the
 * quorum panel and the tree. On tablets a mini viewer panel slides horizontally through
 * translationX, and whether it is open is read from the shadow view's visibility. Offline sync,
 * presence changes and printing go through AsyncTask or the local managers, and many methods cast
 * the host activity to LB_Activity_Tabs.
 */
package app.pdf.viewer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.alsavio.R
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.CustomSearchView
import com.alsavio.LB_Custom_Views.MeetingPresenceDialog
import com.alsavio.LB_Custom_Views.StatusBar
import com.alsavio.LB_Custom_Views.ToolDetailsView
import app.meeting.Attendance
import app.meeting.FileDocument
import app.meeting.DocumentItem
import app.meeting.Meeting2
import app.meeting.MeetingFile
import app.meeting.MeetingHtmlBuilder
import app.meeting.UserProfile
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.LB_View_Managers.MeetingTreeListViewAdapter
import app.adapters.MeetingsListAdapter
import app.adapters.PresenceStatusAdapter
import app.dialogs.DeleteMeetingDialog
import app.dialog.AttendanceDialog
import app.dialog.ProxyVoteDialogFragment
import app.callbacks.ReadyCallback
import app.session.CurrentNodeProvider
import app.session.FileType
import app.meeting.GroupInfo
import app.session.LocalDocumentManager
import app.session.LocalGroupsManager
import app.session.LocalMeetingsManager
import app.session.LocalStorageManager
import app.session.ToolsManager
import app.session.ViewerFileManager
import app.node.LocalNode
import app.node.SurveyNode
import app.belvenor.ChatSession
import app.belvenor.GroupWebServices
import app.belvenor.NodeViewLogger
import app.util.DateUtils
import app.util.ViewUtils
import app.util.MeetingViewUtils
import app.util.QuorumTracker
import app.util.ViewHelper
import java.net.HttpURLConnection
import java.util.ArrayList

/**
 * Main meetings screen. Manages the next/archived meeting lists, the agenda
 * tree and the mini-viewer panel.
 */
class MeetingsFragment : TabsFragment(), ReadyCallback, CustomSearchView.SearchLayoutCallbacks,
    CurrentNodeProvider {
    /**
     * Prefix of every LogEvent message written in this class.
     */
    private val logTag: String = "LB_Meetings_Fragment"
    private var archivedMeetingsListView: ListView? = null
    private var nextMeetingsListView: ListView? = null
    private var hostContext: Context? = null
    /**
     * Shared by the main agenda tree and the mini viewer tree. showMeetingTree, showDocumentInTree
     * and showMiniViewerMeeting each replace it, so onExpandAllClick, refreshTree and printing act
     * on whichever adapter was set last.
     */
    private var treeAdapter: MeetingTreeListViewAdapter? = null
    private var treeProgressBar: ProgressBar? = null
    private var treeProgressLayout: LinearLayout? = null
    private var nextProgressBar: ProgressBar? = null
    private var archivedProgressBar: ProgressBar? = null
    private var miniPdfViewerLayout: LinearLayout? = null
    private var toolsLayout: LinearLayout? = null
    private var left_frame_layout: FrameLayout? = null
    private var members_frame_layout: FrameLayout? = null
    private var showDocumentsButton: Button? = null
    private var miniViewerShadowView : View? = null
    private var meetingTitle : TextView? = null
    private var meetingDescription : TextView? = null
    private var meetingAddress : TextView? = null
    private var LB_Meeting_Separator_To_Date : View? = null
    private var meetingDate : TextView? = null
    private var vcLink : TextView? = null

    private var meetingConference : ViewGroup? = null
    private var nextTabTextView : TextView? = null
    /**
     * Holds "next" or "archived", and stays empty until onCreateView sets "next". selectTab,
     * setSearchVisibility, isTabEmpty and updateLists compare against these exact strings.
     */
    private var selectedTab = ""
    private var archivedTabTextView : TextView? = null
    private var meetingTreeListView: ExpandableListView? = null
    private var miniViewerMeetingTreeListView: ExpandableListView? = null
    private var miniViewerDescription : TextView? = null
    private var miniViewerSubtitle : TextView? = null
    /**
     * Set in onViewCreated to screenWidth minus the meetings_tabs_width dimension, before
     * resizeMiniViewer reads it.
     */
    private var tabsWidthOffset = 0
    /**
     * Set to true by selectDocumentRow when a file is opened. Read and written from outside
     * through hasLoaded and setLoaded.
     */
    private var meetingsLoaded = false
    private var currentNode: LocalNode? = null
    private var syncService: ToolsManager? = null
    private var meetingsAdapter: MeetingsListAdapter? = null
    private var nextLayout: View? = null
    private var archivedLayout: View? = null
    private var noContentTextView: TextView? = null
    private var presenceStatusTextView: TextView? = null
    private var searchView: CustomSearchView? = null
    private var syncSwitch: SwitchCompat? = null
    private var syncStatusTextView: TextView? = null
    private var syncLayout: LinearLayout? = null
    private var sync_meeting_layout: LinearLayout? = null
    private var syncProgressBar: ProgressBar? = null
    private var reSyncImageView: ImageView? = null
    private var print_meeting_button: Button? = null
    private var sortMeetingsLayout: FrameLayout? = null
    /**
     * Invitation data of the current meeting, set by setCurrentMeeting. The members dialog and
     * updateQuorumPresence read it, and it can be null before any meeting is shown.
     */
    private var quorumInfo: Attendance? = null
    private var presenceLayout: LinearLayout? = null
    private var show_x_attendees_text_view: TextView? = null
    private var quorumRelativeLayout : RelativeLayout? = null
    private var currentMeeting : Meeting2? = null
    private var statusBar: StatusBar? = null
    /**
     * Screen width in pixels, set in onViewCreated. The closed position of the mini viewer is this
     * value, negated in RTL layouts.
     */
    private var screenWidth = 0
    private var miniViewerTransition = false
    private var giveProxiesButton : Button? = null
    private var revokeProxiesButton : Button? = null
    /**
     * The user's presence for the current meeting as shown on screen. updateQuorumStatusText and
     * showQuorumMenu reload it from the meeting, and the quorum menu sets it before the server
     * call.
     */
    private var quorumStatus: CountryContacts.Attendance? = null
    private var quorumListAdapter: PresenceStatusAdapter? = null
    private var toolDetailsView : ToolDetailsView? = null
    private var openViewerLayout: ViewGroup? = null
    /**
     * TranslationX at which the mini viewer sits when open, equal to screenWidth minus its width.
     * resizeMiniViewer computes it; on phones it stays 0 because that method returns early.
     */
    private var miniViewerOffset = 0
    private var viewerFragment: BaseFragment? = null
    /**
     * Keeps the print WebView referenced until its page has loaded and printDocument has handed
     * its adapter to the print manager.
     */
    private var printWebView: WebView? = null

    override fun getCurrentNode(): LocalNode? {
        return currentNode
    }

    override fun setCurrentNode(currentNode: LocalNode?) {
        this.currentNode = currentNode
    }

    fun getMiniPdfLayout(): LinearLayout? {
        return miniPdfViewerLayout
    }

    fun getReSyncImage(): ImageView? {
        return reSyncImageView
    }

    /**
     * Order matters: screenWidth and tabsWidthOffset must be set before resizeMiniViewer computes
     * the mini viewer width from them. For example, a 1200 px screen with a 400 px
     * meetings_tabs_width gives tabsWidthOffset 800.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val g = LBApplication.getApplication(requireActivity())
        g?.addLog(LogEvent("$logTag Meeting view created"))
        screenWidth = ViewHelper.getScreenWidth(requireActivity())
        val offset = resources.getDimension(R.dimen.meetings_tabs_width).toInt()
        tabsWidthOffset = screenWidth - offset
        resizeMiniViewer()
        refreshSyncUi()
        // loadMeetingsOnline only logs and updates the print button; no meetings are fetched here.
        loadMeetingsOnline()
        // Phones hide the per-meeting sync row.
        if (!ViewUtils.isTabletFragmentActivity(requireActivity())) {
            sync_meeting_layout?.visibility = View.GONE
        }
        // While the activity still lists this group's nid among its pending folders, both list
        // spinners stay visible. Without a group model the nid is null, and that null is what gets
        // looked up.
        val groupNid = LBApplication.getApplication(requireActivity())?.groupModel?.getNid()
        if ((requireActivity() as LB_Activity_Tabs).getPendingFolders().contains(groupNid)) {
            archivedProgressBar?.visibility = View.VISIBLE
            nextProgressBar?.visibility = View.VISIBLE
        }
    }

    fun getToolDetails(): ToolDetailsView? = toolDetailsView

    fun setSyncService(syncService: ToolsManager?) {
        this.syncService = syncService
    }

    fun getMiniShadowView(): View? {
        return miniViewerShadowView
    }

    fun getPresenceLayout(): LinearLayout? {
        return presenceLayout
    }

    fun getSyncService(): ToolsManager? {
        return syncService
    }

    fun getToolsLayout(): LinearLayout? {
        return toolsLayout
    }

    fun getArchivedProgressBar(): ProgressBar? {
        return archivedProgressBar
    }

    fun getNextProgressBar(): ProgressBar? {
        return nextProgressBar
    }

    fun getStatusBar(): StatusBar? {
        return statusBar
    }

    fun getMiniViewerOffset(): Int {
        return miniViewerOffset
    }

    fun getViewerFragment(): BaseFragment? {
        return viewerFragment
    }

    fun setViewerFragment(fragment: BaseFragment?) {
        viewerFragment = fragment
    }

    fun setMiniViewerTransition(transition: Boolean) {
        miniViewerTransition = transition
    }

    /**
     * The context and the ToolsManager singleton are stored before any view exists, so
     * getSyncService already returns the manager when selectDocumentRow asks whether a node is
     * stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContext(requireActivity())
        val service = ToolsManager.getInstance(requireContext())
        setSyncService(service)
    }

    fun getCurrentMeeting(): Meeting2? {
        return currentMeeting
    }

    fun hasLoaded(): Boolean {
        return meetingsLoaded
    }

    fun setLoaded(loaded: Boolean) {
        meetingsLoaded = loaded
    }

    /**
     * States handled by setMiniViewerState: snap to the open offset, slide to it, or slide off
     * screen to close.
     */
    enum class MiniViewerState {
        MiniViewerOnOriginalPlaceWithoutAnimation, MiniViewerOnOriginalPlaceWithAnimation, CloseMiniViewer
    }

    /**
     * On phones, showing the tabs also hides the activity's chat layout.
     */
    override fun showTabs(activityTabs: LB_Activity_Tabs){
        super.showTabs(activityTabs)
        if (!ViewUtils.isTabletFragmentActivity(requireActivity())) {
            activityTabs.hideChatLayout()
        }
    }

    /**
     * On phones, hiding the tabs also sets the activity's tabs layout to GONE.
     */
    override fun hideTabs(activityTabs: LB_Activity_Tabs){
        super.hideTabs(activityTabs)
        if (!ViewUtils.isTabletFragmentActivity(requireActivity())) {
            activityTabs.getTabsLayout()?.visibility = View.GONE
        }
    }

    fun setContext(context: Context?) {
        hostContext = context
    }

    /**
     * Returns whatever overlay view the host activity holds; onCreateView reuses it instead of
     * inflating a new layout.
     */
    private fun getMeetingView(): View? {
        val tabs = requireActivity() as LB_Activity_Tabs
        return tabs.getOverlayView()
    }

    /**
     * When the activity already holds an overlay view, that view is returned as is. In that case
     * none of the findViewById bindings or listeners below run for this instance, and its view
     * fields stay null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val meetingView = getMeetingView()
        if (meetingView != null) {
            return meetingView
        }
        val layout = inflater.inflate(R.layout.lbmeetings_fragment_layout, container, false)
        // Both trees share the item and child click listeners, and both have their group
        // indicators removed.
        meetingTreeListView = layout?.findViewById<View>(R.id.meetingTreeListView) as ExpandableListView
        meetingTreeListView?.setGroupIndicator(null)
        meetingTreeListView?.setOnItemClickListener(treeItemClickListener)
        meetingTreeListView?.setOnChildClickListener(treeChildClickListener)

        miniViewerMeetingTreeListView = layout.findViewById<ExpandableListView>(R.id.miniViewerMeetingTreeListView)
        miniViewerMeetingTreeListView?.setGroupIndicator(null)
        miniViewerMeetingTreeListView?.setOnItemClickListener(treeItemClickListener)
        miniViewerMeetingTreeListView?.setOnChildClickListener(treeChildClickListener)

        miniPdfViewerLayout = layout.findViewById(R.id.mini_pdf_viewer_linear_layout)
        treeProgressBar = layout.findViewById<View>(R.id.meeting_tree_progress_bar) as ProgressBar
        treeProgressLayout = layout.findViewById<View>(R.id.linear_layout_of_progress_bar) as LinearLayout
        left_frame_layout = layout.findViewById<View>(R.id.meeting_left_frame_layout) as FrameLayout
        noContentTextView = layout.findViewById(R.id.no_meeting_text_view)
        nextLayout = layout.findViewById<View>(R.id.meetings_tab_next)
        nextProgressBar = nextLayout?.findViewById<View>(R.id.tab_next_meetings_progress_bar) as ProgressBar
        nextMeetingsListView = nextLayout?.findViewById<View>(R.id.list_view_meetings_tab_next) as ListView
        nextMeetingsListView?.setOnItemClickListener(nextListItemClickListener)

        archivedLayout = layout.findViewById<View>(R.id.meetings_tab_archived)
        archivedProgressBar = archivedLayout?.findViewById<View>(R.id.tab_archived_meetings_progress_bar) as ProgressBar
        // The archived list uses the same view id as the next list but is found inside the
        // archived layout. The two lists are told apart only by reference, in onMeetingListClick.
        archivedMeetingsListView = archivedLayout?.findViewById<View>(R.id.list_view_meetings_tab_next) as ListView
        archivedMeetingsListView?.setOnItemClickListener(nextListItemClickListener)
        searchView = archivedLayout?.findViewById<CustomSearchView>(R.id.meetings_tab_search_layout)
        searchView?.setCallback(this)

        // Adding a header makes the ListView wrap its adapter in a HeaderViewListAdapter, and
        // onTreeItemClick unwraps it. Header rows also count in item positions.
        val includeMiniViewerTreeListViewHeader =
            inflater.inflate(R.layout.mini_viewer_tree_list_view_header, null, false) as ViewGroup?
        miniViewerMeetingTreeListView?.addHeaderView(includeMiniViewerTreeListViewHeader)
        miniViewerDescription =
            includeMiniViewerTreeListViewHeader?.findViewById(R.id.mini_viewer_meeting_description)
        miniViewerSubtitle =
            includeMiniViewerTreeListViewHeader?.findViewById(R.id.mini_viewer_meeting_subtitle)
        val includeLayoutTreeHeader =
            inflater.inflate(R.layout.meeting_tree_header, null, false) as ViewGroup
        meetingTreeListView?.addHeaderView(includeLayoutTreeHeader)
        val topHeader = includeLayoutTreeHeader.findViewById<View>(R.id.top_of_meetings_fragment)
        meetingTitle = topHeader.findViewById<View>(R.id.meeting_title) as TextView
        meetingDescription = topHeader.findViewById<View>(R.id.meeting_description) as TextView
        meetingAddress = topHeader.findViewById<View>(R.id.meeting_address) as TextView
        LB_Meeting_Separator_To_Date =
            topHeader.findViewById<View>(R.id.meetingInformationSeparator) as View
        meetingDate = topHeader.findViewById<View>(R.id.meeting_date) as TextView
        meetingConference = topHeader.findViewById<View>(R.id.meetingConferenceLayout) as ViewGroup
        vcLink = topHeader.findViewById<View>(R.id.meeting_vc_link) as TextView
        vcLink?.setOnClickListener(linkClickListener)
        show_x_attendees_text_view =
            topHeader.findViewById<View>(R.id.show_x_attendees_text_view) as TextView
        show_x_attendees_text_view?.setOnClickListener(membersClickListener)
        members_frame_layout = topHeader.findViewById<View>(R.id.meetings_members_frame_layout) as FrameLayout
        members_frame_layout?.setOnClickListener(membersClickListener)
        presenceLayout = topHeader.findViewById<View>(R.id.presence_linear_layout) as LinearLayout
        presenceLayout?.setOnClickListener(presenceClickListener)
        presenceStatusTextView = topHeader.findViewById<View>(R.id.presenceStatusTextView) as TextView
        // The feature bar holds the documents toggle, print, give and revoke proxy buttons, the
        // resync icon and the sync switch bound further down.
        val x = includeLayoutTreeHeader.findViewById<View>(R.id.meetings_tree_feature_bar)

        showDocumentsButton = x.findViewById<View>(R.id.show_document_button) as Button
        showDocumentsButton?.tag = false
        showDocumentsButton?.setOnClickListener(showDocumentsClickListener)
        print_meeting_button = x.findViewById<View>(R.id.print_meeting_button) as Button
        print_meeting_button?.setOnClickListener(printClickListener)
        giveProxiesButton = x.findViewById<View>(R.id.give_proxies_meeting_button) as Button
        giveProxiesButton?.setOnClickListener{
            view ->
                onGiveProxyClick(view)
        }
        revokeProxiesButton = x.findViewById<View>(R.id.revoke_proxies_meeting_button) as Button
        revokeProxiesButton?.setOnClickListener{
            view ->
                onRevokeProxyClick(view)
        }

        reSyncImageView = x.findViewById<View>(R.id.reSyncMeetingImageView) as ImageView
        reSyncImageView?.setOnClickListener(reSyncClickListener)
        openViewerLayout = layout.findViewById<ViewGroup>(R.id.open_full_viewer_from_mini_linear_layout)
        openViewerLayout?.setOnClickListener(openViewerClickListener)
        // In RTL layouts the chevron is rotated by 90 degrees.
        val imgChevron = layout.findViewById<ImageView>(R.id.annotation_chevron_image_view)
        if(ViewUtils.isRtl(requireActivity()) && imgChevron != null){
            imgChevron.rotation = 90f
        }
        // The next tab is the default. selectTab returns early when asked for the tab that is
        // already selected.
        selectedTab = "next"
        quorumRelativeLayout = topHeader.findViewById<View>(R.id.quorum_relative_layout) as RelativeLayout
        setMeeting_view_inflated_layout(layout)
        miniViewerShadowView = layout.findViewById(R.id.mini_viewer_shadowed_left_view)
        miniViewerShadowView?.setOnClickListener(miniViewerClickListener)
        nextTabTextView = layout.findViewById<View>(R.id.next_meeting_tab_text_view) as TextView
        nextTabTextView?.tag = "next"
        nextTabTextView?.setOnClickListener(tabClickListener)
        archivedTabTextView = layout.findViewById<View>(R.id.archived_meeting_tab_text_view) as TextView
        archivedTabTextView?.tag = "archived"
        archivedTabTextView?.setOnClickListener(tabClickListener)
        syncSwitch = x.findViewById<View>(R.id.sync_meeting_switch) as SwitchCompat
        syncSwitch?.setOnCheckedChangeListener(syncSwitchListener)
        syncStatusTextView = layout.findViewById<View>(R.id.meeting_access_offline_text_view) as TextView
        sync_meeting_layout = layout.findViewById<View>(R.id.syncMeetingLinearLayout) as LinearLayout
        syncLayout = layout.findViewById<View>(R.id.meetingSyncStatusLinearLayout) as LinearLayout
        syncProgressBar = layout.findViewById<View>(R.id.meetingSyncStatusProgressBar) as ProgressBar
        // The status bar is also handed to the ViewerState singleton.
        val bar = layout.findViewById<View>(R.id.statusBar) as StatusBar
        statusBar = bar
        ViewerState.instance.attachStatusBar(bar)
        setPanelView(layout.findViewById<ViewGroup>(R.id.meetingSlidingPanel))
        toolsLayout = layout.findViewById<LinearLayout>(R.id.toolsMiniViewer)
        toolDetailsView = layout.findViewById<ToolDetailsView>(R.id.miniViewerToolsDetails)
        setMeeting_view_inflated_layout(layout)
        sortMeetingsLayout = layout.findViewById<View>(R.id.sort_meetings) as FrameLayout
        sortMeetingsLayout?.setOnClickListener{
            view ->
                onSortClick(view)
        }
        if (!ViewUtils.isTabletFragmentActivity(requireActivity())){
            (requireActivity() as LB_Activity_Tabs).hideChatLayout()
        }
        return layout
    }

    /**
     * The sort popup is anchored to the sort layout, not to the clicked view.
     */
    private fun onSortClick(view: View){
        val layout = sortMeetingsLayout
        if(layout != null){
            showSortMenu(layout)
        }
    }

    /**
     * Opens the repository meeting's video conference link with any app that handles ACTION_VIEW.
     * When no app handles it, the exception is swallowed and nothing happens.
     */
    private fun onOpenLinkClick(view: View){
        val intent = Intent(Intent.ACTION_VIEW)
        val app = LBApplication.getApplication(requireActivity())
        intent.data = Uri.parse(app?.documentRepository?.getVcLink())
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No installed app handles this link; nothing to open.
        }
    }

    private fun setMeeting_view_inflated_layout( layout: View){
        val tabs = requireActivity() as LB_Activity_Tabs
        if(tabs.getOverlayView() == null){
            tabs.setMeeting_view_inflated_layout(layout)
        }
    }

    private fun loadMeetingsOnline() {
        val app = LBApplication.getApplication(requireActivity())
        app?.addLog(LogEvent("$logTag onViewCreatedMethodOnline"))
        updatePrintButton()
    }

    /**
     * The print button keeps its state when there is no group model or its disabled feature list
     * is null. Otherwise it shows only when isPrintAllowed returns true; false or null hides it.
     */
    private fun updatePrintButton(){
        val app = LBApplication.getApplication(requireActivity())
        app?.addLog(LogEvent("$logTag hideOrShowPrintButton"))
        if (LBApplication.getApplication(requireActivity())?.groupModel == null) return
        val disabledFeaturesNames = LBApplication.getApplication(requireActivity())?.groupModel?.getDisabledFeatureNames()
        if(disabledFeaturesNames == null) return
        val isPrintAllowed = LBApplication.getApplication(requireActivity())?.groupModel?.isPrintAllowed()
        ViewUtils.setVisibleOrGone(print_meeting_button, isPrintAllowed == true)
    }

    /**
     * Bound to the mini viewer shadow. It hides this fragment, clears the chat session's document
     * id and signs the session again with the activity.
     */
    private fun onShareTabClick(v: View) {
        MeetingViewUtils.hideMeetingsFragment(requireActivity(), this)
        ChatSession.getOrCreate(requireActivity())?.documentId = null
        ChatSession.getOrCreate(requireActivity())?.signContext(requireActivity() as LB_Activity_Tabs)
    }

    /**
     * Returns the activity's selected section, which selectMeeting sets to a meeting nodeId;
     * showMeetingsList matches meetings against it. Returns "" when the host is not an
     * LB_Activity_Tabs.
     */
    private fun getActiveTab(): String {
        return if (requireActivity() is LB_Activity_Tabs) {
            (requireActivity() as LB_Activity_Tabs).getSelectedSection()
        } else {
            ""
        }
    }

    /**
     * Reopens the repository meeting through openMeetingDocument, which deletes its local copy,
     * and hides the resync icon.
     */
    override fun onReady() {
        val doc = LBApplication.getApplication(requireActivity())?.documentRepository
        doc?.let { openMeetingDocument(it) }
        ViewUtils.setVisibleOrGone(reSyncImageView, false)
    }

    /**
     * Only Meeting2 nodes trigger a retrieval; any other node is ignored.
     */
    fun onNodeChanged(node: LocalNode?) {
        if (node is Meeting2 && requireActivity() is LB_Activity_Tabs) {
            (requireActivity() as LB_Activity_Tabs).retrieveMeetingInformation(node)
        }
    }

    /**
     * refreshLists stores the archived list as the search view's tag, so searches only ever filter
     * archived meetings.
     */
    override fun onQueryText(s: String?) {
        if (searchView == null) {
            return
        }
        // Filtering runs only when the search view's tag holds an ArrayList. The unchecked cast
        // takes its elements to be Meeting2.
        if (searchView!!.tag is ArrayList<*>) {
            val meetingsList = searchView!!.tag as ArrayList<Meeting2>
            getResultList(s, meetingsList)
        }
    }

    /**
     * Resync runs in two steps: openMeetingDocument first drops the stored meeting, then
     * syncMeetingsOffline stores it again with a new sync time.
     */
    private fun onRefreshClick(v: View) {
        val doc = LBApplication.getApplication(requireActivity())?.documentRepository
        if (doc != null) {
            openMeetingDocument(doc)
        }
        syncMeetingsOffline()
    }

    /**
     * Redraws the tree, then deletes the local copy of the meeting under the group nid. A null
     * nodeId becomes "" and a missing group becomes "0". Offline, the activity then reloads
     * meetings for that group.
     */
    private fun openMeetingDocument(meeting: Meeting2) {
        refreshTree()
        LocalMeetingsManager.getInstance(requireActivity()).deleteMeeting(
            meeting.nodeId ?: "",
            true,
            true,
            LBApplication.getApplication(requireActivity())?.groupModel?.getNid() ?: "0"
        )
        if (LBApplication.getApplication(requireActivity())?.isOnlineMode == false) {
            if(requireActivity() is LB_Activity_Tabs){
                (requireActivity() as LB_Activity_Tabs).loadMeetings(LBApplication.getApplication(requireActivity())?.groupModel?.getNid()
                    ?: "0", true)
            }
        }
    }

    /**
     * These listener fields wrap the private handlers, so one instance can be attached to several
     * views: the two meeting lists share one, and so do the two trees.
     */
    private val reSyncClickListener = View.OnClickListener {
        onRefreshClick(it)
    }

    private val printClickListener = View.OnClickListener {
        onPrintButtonClick(it)
    }

    /**
     * This same instance goes to setSwitchCheckedSilently and to DeleteMeetingDialog, which
     * receive it together with the switch.
     */
    private val syncSwitchListener = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
        onSyncSwitchChanged(compoundButton, isChecked)
    }

    /**
     * Hides the sync row. The progress bar's own visibility follows online mode, but the bar stays
     * inside the hidden row.
     */
    private fun hideSyncProgress(){
        ViewUtils.setVisibleOrGone(syncProgressBar, LBApplication.getApplication(requireActivity())?.isOnlineMode == true)
        syncLayout?.visibility = View.GONE
    }

    private fun onSyncSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        toggleSync(isChecked)
    }

    /**
     * Checking the switch makes the meeting available offline at once. Unchecking it shows
     * SYNC_OFFLINE when online, or makes the row INVISIBLE (still taking its space) when offline.
     * It then opens a non-cancelable DeleteMeetingDialog that is given the switch and its
     * listener.
     */
    private fun toggleSync(checked: Boolean){
        if(checked){
            ViewUtils.setViewVisibility(syncLayout, View.VISIBLE)
            ViewUtils.setVisibleOrGone(reSyncImageView, true)
            syncMeetingsOffline()
            return
        }
        val isOnlineMode = LBApplication.getApplication(requireActivity())?.isOnlineMode == true
        if(isOnlineMode) {
            ViewUtils.setViewVisibility(syncLayout, View.VISIBLE)
            ViewUtils.setViewVisibility(syncStatusTextView, View.VISIBLE)
            ViewUtils.setTextSafe(syncStatusTextView, resources.getString(R.string.SYNC_OFFLINE))
        } else{
            ViewUtils.setViewVisibility(syncLayout, View.INVISIBLE)
        }
        val meetingToDelete = syncSwitch?.let { DeleteMeetingDialog(requireActivity(), this, it, syncSwitchListener) }
        meetingToDelete?.setCancelable(false)
        meetingToDelete?.show()
    }

    /**
     * Only the sort_last item sorts with false; any other menu item sorts with true. Returning
     * true consumes the click.
     */
    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.sort_last) {
            sortMeetings(false)
        } else {
            sortMeetings(true)
        }
        return true
    }

    private val nextListItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
        onMeetingsListItemClick(parent, v, position, id)
    }

    private val treeItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
        onTreeItemClick(parent, v, position, id)
    }

    private val treeChildClickListener = ExpandableListView.OnChildClickListener { parent, v, groupPosition, childPosition, id ->
        onTreeChildClick(parent, v, groupPosition, childPosition, id)
    }

    private val openViewerClickListener = View.OnClickListener { view ->
        onOpenToolsClick(view)
    }

    private val showDocumentsClickListener = View.OnClickListener {
        onExpandAllClick(it)
    }

    private val membersClickListener = View.OnClickListener {
        onMembersClick(it)
    }

    private val tabClickListener = View.OnClickListener {
        onTabClicked(it)
    }

    private val presenceClickListener = View.OnClickListener {
        onPresenceClick(it)
    }

    /**
     * The shadow beside the mini viewer works as a tap target that leaves through onShareTabClick.
     */
    private val miniViewerClickListener = View.OnClickListener {
        onShareTabClick(it)
    }

    private val linkClickListener = View.OnClickListener {
        onOpenLinkClick(it)
    }

    private fun onPrintButtonClick(view: View) {
        printMeetingInfo()
    }

    /**
     * Each tab view's tag, set in onCreateView, is "next" or "archived". The cast fails for a view
     * without a String tag.
     */
    private fun onTabClicked(view:View){
        selectTab(view.tag as String)
    }

    /**
     * Example: with "next" selected, a click on archived shows the archived layout and the search
     * view, swaps the two tabs' colors and stores "archived". It then reloads both lists from the
     * local manager, and refreshLists sorts the archived list because updating is false. With no
     * group nid the lists are not reloaded.
     */
    private fun selectTab(tabTag: String){
        if(tabTag == selectedTab) return
        val showNext = ViewUtils.equalsIgnoreCase(tabTag, "next")
        ViewUtils.setVisibleOrGone(nextLayout, showNext)
        ViewUtils.setVisibleOrGone(archivedLayout, !showNext)
        ViewUtils.setVisibleOrGone(searchView, !showNext)
        if(showNext){
            nextTabTextView?.setTextColor(ViewUtils.getColorSafe(requireActivity(), R.color.white))
            nextTabTextView?.setBackgroundColor(ViewUtils.getColorSafe(requireActivity(), R.color.lbPrimaryColor))
            archivedTabTextView?.setTextColor(ViewUtils.getColorSafe(requireActivity(), R.color.lbPrimaryColor))
            archivedTabTextView?.background = ViewUtils.getDrawableCompat(requireActivity(), R.drawable.blue_border_white_background)
        }else {
            archivedTabTextView?.setTextColor(ViewUtils.getColorSafe(requireActivity(), R.color.white))
            archivedTabTextView?.setBackgroundColor(ViewUtils.getColorSafe(requireActivity(), R.color.lbPrimaryColor))
            nextTabTextView?.setTextColor(ViewUtils.getColorSafe(requireActivity(), R.color.lbPrimaryColor))
            nextTabTextView?.background = ViewUtils.getDrawableCompat(requireActivity(), R.drawable.blue_border_white_background)
        }
        selectedTab = tabTag
        val groupeId = LBApplication.getApplication(requireActivity())?.groupModel?.getNid()
        if(groupeId != null){
            val tabs = requireActivity() as LB_Activity_Tabs
            val nextMeetings = tabs.localMeetingsManager.getNextMeetings(groupeId)
            val archivedMeetings = tabs.localMeetingsManager.getArchivedMeetings(groupeId)
            refreshLists(nextMeetings, archivedMeetings, false)
        }
    }

    /**
     * Does nothing without a current meeting. Example: getCanVote "TRUE" with meetingIsArchived
     * "false" shows the presence panel. The same meeting when archived, or a getCanVote of "false"
     * or any other value, hides it. A null status leaves its visibility as it was. The panel is
     * enabled only in online mode.
     */
    private fun updateSyncControls(meetingIsArchived: String, quorumStatus: Attendance?) {
        if(currentMeeting == null) return
        val isArchived = ViewUtils.equalsIgnoreCase(meetingIsArchived, "true")
        if (quorumStatus != null){
            val canVote = ViewUtils.equalsIgnoreCase(quorumStatus.getCanVote(), "true")
                    && !isArchived
            val displayPanel = if (ViewUtils.equalsIgnoreCase(quorumStatus.getCanVote(), "false")) false else canVote
            ViewUtils.setVisibleOrGone(presenceLayout, displayPanel)
        }
        val onlineMode: Boolean = (LBApplication.getApplication(requireActivity())?.isOnlineMode == true)
        ViewUtils.setEnabledWithAlpha(presenceLayout, onlineMode)
    }

    /**
     * Checks the switch through setSwitchCheckedSilently, which receives the listener, and saves
     * the group first. Without a repository meeting nothing more happens. Otherwise the meeting
     * rewrites its complete JSON, stamps its last sync, shows that time, is stored locally and is
     * reported to the user tracker.
     */
    private fun syncMeetingsOffline() {
        val app = LBApplication.getApplication(requireActivity())
        app?.addLog(LogEvent("$logTag syncMeetingsOfflineOnClickListenerMethod"))
        syncSwitch?.let { ViewUtils.setSwitchCheckedSilently(it, true, syncSwitchListener) }
        ViewUtils.setVisibleOrGone(reSyncImageView, true)
        LocalGroupsManager.getInstance(requireActivity()).saveGroup(LBApplication.getApplication(requireActivity())?.groupModel)
        val nextSyncedMeeting: Meeting2? = LBApplication.getApplication(requireActivity())?.documentRepository
        if (nextSyncedMeeting == null) return
        nextSyncedMeeting.setCompleteJson(requireActivity(), nextSyncedMeeting.getCompleteJsonText())
        nextSyncedMeeting.updateLastSync()
        ViewUtils.setTextSafe(syncStatusTextView, DateUtils.formatFloatTimestamp(requireActivity(), nextSyncedMeeting.lastSync.toFloat()))
        LocalMeetingsManager.getInstance(requireActivity()).storeMeeting(nextSyncedMeeting)
        LBApplication.getApplication(requireActivity())?.userTracker?.syncMeeting(nextSyncedMeeting, true, false)
    }

    /**
     * The mini tree is only rebuilt while the mini viewer is closed, so an open viewer keeps its
     * tree and selection. The adapter gets the opened document id and then returns its [group,
     * child] indices, with 0 used for a missing value. This replaces treeAdapter, the same field
     * the main tree uses.
     */
    fun showDocumentInTree(openedDocumentId: String){
        ViewUtils.setTextOrHide(miniViewerDescription, currentMeeting?.getDescription())
        ViewUtils.setTextOrHide(miniViewerSubtitle, currentMeeting?.title)
        if(!isMiniViewerOpen()){
            val adapter = MeetingTreeListViewAdapter(requireActivity(), currentMeeting?.getAgendaTree(), true, LBApplication.getApplication(requireActivity())?.isOnlineMode == true, openedDocumentId, "")
            treeAdapter = adapter
            miniViewerMeetingTreeListView?.setAdapter(adapter)
            expandAllGroups(miniViewerMeetingTreeListView, treeAdapter)
            val ids = treeAdapter?.getIndex_and_pos_of_containerFile(openedDocumentId)
            miniViewerMeetingTreeListView?.setSelectedChild(ids?.get(0) ?: 0, ids?.get(1) ?: 0, true)
        }
    }

    /**
     * Works like showDocumentInTree but is keyed by a survey node id. The id goes in the adapter's
     * last argument and is located with getIndex_and_pos_of_container_surveyNode.
     */
    private fun showMiniViewerMeeting(openedMeetingId: String){
        ViewUtils.setTextOrHide(miniViewerDescription, currentMeeting?.getDescription())
        ViewUtils.setTextOrHide(miniViewerSubtitle, currentMeeting?.title)
        if(!isMiniViewerOpen()){
            val adapter = MeetingTreeListViewAdapter(requireActivity(), currentMeeting?.getAgendaTree(), true, LBApplication.getApplication(requireActivity())?.isOnlineMode == true, "", openedMeetingId)
            treeAdapter = adapter
            miniViewerMeetingTreeListView?.setAdapter(adapter)
            expandAllGroups(miniViewerMeetingTreeListView, treeAdapter)
            val ids = treeAdapter?.getIndex_and_pos_of_container_surveyNode(openedMeetingId)
            miniViewerMeetingTreeListView?.setSelectedChild(ids?.get(0) ?: 0, ids?.get(1) ?: 0, true)
        }
    }

    /**
     * The shadow view's visibility is the only record of whether the mini viewer is open;
     * animateMiniViewer hides it only when a close slide ends.
     */
    fun isMiniViewerOpen(): Boolean{
        val shadowView = miniViewerShadowView
        return shadowView != null && shadowView.visibility == View.VISIBLE
    }

    /**
     * Runs only when the meetings tab is active, a meeting deep link is pending and the next list
     * has entries. The section is set to the notification id ("0" when none), and the link is
     * cleared when isMeetingInList returns true for it.
     */
    private fun notifyCurrentMeetings(meetings: ArrayList<Meeting2>?){
        if(!(requireActivity() is LB_Activity_Tabs)) return
        if(GlobalState.instance.isMeetingsTab && DeepLinkHandler.isMeeting() && ViewUtils.isNotEmpty(meetings)){
            (requireActivity() as LB_Activity_Tabs).setSelectedSection(DeepLinkHandler.notificationId ?: "0")
            if(isMeetingInList(meetings, (requireActivity() as LB_Activity_Tabs).getSelectedSection())){
                DeepLinkHandler.clearPending()
            }
        }
    }

    /**
     * Acts only for a pending meeting deep link whose selected meeting reports archived as true.
     * performClick goes through tabClickListener, so selectTab restyles the tabs and reloads the
     * lists. The nested refreshLists call reaches here again but stops at selectTab's same-tab
     * check, because selectedTab is already updated. The pending link is then cleared.
     */
    private fun handleTabSelection(selectedMeeting: Meeting2?) {

        if (!DeepLinkHandler.isMeeting() || selectedMeeting == null || !ViewUtils.parseBooleanSafe(
                selectedMeeting.getArchived()
            )
        ) {
            return
        }
        val isArchived = selectedMeeting.getArchived().toBoolean()
        if(isArchived) {
            archivedTabTextView?.performClick()
        }else {
            nextTabTextView?.performClick()
        }
        DeepLinkHandler.clearPending()
    }

    fun setLoadingVisible(visible: Boolean){
        ViewUtils.setVisibleOrGone(treeProgressLayout, !visible)
        ViewUtils.setVisibleOrGone(treeProgressBar, !visible)
    }

    /**
     * Only the archived tab has a search view. The caller passes whether the selected tab is
     * empty, so search is hidden on an empty archived tab and shown otherwise.
     */
    private fun setSearchVisibility(visible: Boolean){
        if(selectedTab == "next") return
        ViewUtils.setVisibleOrGone(searchView, !visible)
    }

    /**
     * Reloads both lists from the local manager, querying with "" when the group nid is missing,
     * and sorts both with the chosen flag. refreshLists is told it is updating, so it does not
     * sort the archived list again.
     */
    private fun sortMeetings(sorted: Boolean) {
        val depotId = LBApplication.getApplication(requireActivity())?.groupModel?.getNid()
        val nextMeetings = (requireActivity() as LB_Activity_Tabs).localMeetingsManager.getNextMeetings(depotId ?: "")
        val archivedMeetings = (requireActivity() as LB_Activity_Tabs).localMeetingsManager.getArchivedMeetings(depotId ?: "")
        Meeting2.companion.sortMeetings(requireActivity(), nextMeetings, sorted)
        Meeting2.companion.sortMeetings(requireActivity(), archivedMeetings, sorted)
        refreshLists(nextMeetings, archivedMeetings, true)
    }

    /**
     * Rebuilds the main tree adapter for this meeting and expands every group. setCurrentMeeting
     * also refreshes the proxy buttons and quorumInfo.
     */
    private fun showMeetingTree(meeting: Meeting2) {
        meeting.setCompleteJson(requireActivity(), meeting.getCompleteJsonText())
        setCurrentMeeting(meeting)
        LBApplication.getApplication(requireActivity())?.userTracker?.registerThumbnails(meeting)
        LBApplication.getApplication(requireActivity())?.addLog(LogEvent("$logTag updateLinearLayoutMeetingsTree"))
        treeAdapter = MeetingTreeListViewAdapter(requireActivity(), meeting.getAgendaTree(), false, LBApplication.getApplication(requireActivity())?.isOnlineMode == true, "", "")
        meetingTreeListView?.setGroupIndicator(null)
        meetingTreeListView?.setAdapter(treeAdapter)
        expandAllGroups(meetingTreeListView, treeAdapter)
    }

    /**
     * Hides the row's new dot, marks this meeting as selected in the adapter's list, calls
     * setAllRead(false) and records the meeting id as the activity's selected section, then styles
     * and opens the meeting. A null nodeId skips the selection and the section, but the meeting
     * still opens.
     */
    private fun onMeetingsListItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val meeting = parent.adapter.getItem(position) as Meeting2
        ViewUtils.setViewVisibility(view.findViewById<View>(R.id.meeting_new_dot), View.INVISIBLE)
        val meetingId: String? = meeting.nodeId
        if (meetingId != null) {
            Meeting2.companion.updateSelection((parent.adapter as MeetingsListAdapter).meetings, meetingId)
        }
        (parent.adapter as MeetingsListAdapter).setAllRead(false)
        if (meetingId != null) {
            selectMeeting(meetingId)
        }
        onMeetingListClick(parent, view, position)
    }

    private fun selectMeeting(meetingId: String) {
        if (requireActivity() is LB_Activity_Tabs) {
            (requireActivity() as LB_Activity_Tabs).setSelectedSection(meetingId)
        }
    }

    /**
     * The two branches are identical apart from which list matched; a parent that is neither list
     * does nothing. The chosen meeting becomes the documentRepository before
     * retrieveMeetingInformation, and other methods read it back from there.
     */
    private fun onMeetingListClick(parent: AdapterView<*>, view: View, position: Int) {
        LBApplication.getApplication(requireActivity())?.addLog(LogEvent("$logTag meetingsListViewsOnClickListenerMethod"))
        if (parent === nextMeetingsListView) {
            val meeting = (parent as ListView).adapter.getItem(position) as Meeting2
            val uid = LBApplication.getApplication(requireActivity())?.userSession?.getOrLoadUser(requireActivity())?.getUid() ?: ""
            val status = meeting.getUserStatus(uid)
            MeetingViewUtils.styleAllListItems(parent, status, requireContext())
            MeetingViewUtils.styleListItemWithMode(view, status, true, requireContext())
            LBApplication.getApplication(requireActivity())?.documentRepository = meeting
            (requireActivity() as LB_Activity_Tabs).retrieveMeetingInformation(meeting)
            expandPanel()
        }
        if (parent === archivedMeetingsListView) {
            val meeting = (parent as ListView).adapter.getItem(position) as Meeting2
            val uid = LBApplication.getApplication(requireActivity())?.userSession?.getOrLoadUser(requireActivity())?.getUid() ?: ""
            val status = meeting.getUserStatus(uid)
            MeetingViewUtils.styleAllListItems(parent, status, requireContext())
            MeetingViewUtils.styleListItemWithMode(view, status, true, requireContext())
            LBApplication.getApplication(requireActivity())?.documentRepository = meeting
            (requireActivity() as LB_Activity_Tabs).retrieveMeetingInformation(meeting)
            expandPanel()
        }
    }

    /**
     * Returning false tells the ExpandableListView that the click was not consumed.
     */
    private fun onTreeChildClick(
        parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long
    ): Boolean {
        val isMiniViewer = !ViewUtils.isTabletFragmentActivity(requireActivity())
        if(parent.expandableListAdapter is MeetingTreeListViewAdapter){
            val doc: DocumentItem = (parent.expandableListAdapter as MeetingTreeListViewAdapter).getChild(groupPosition, childPosition)
            val viewerType: CountryContacts.ViewerType
            if(isMiniViewer){
                viewerType = CountryContacts.ViewerType.FullViewer
            }else{
                viewerType = CountryContacts.ViewerType.MeetingMiniViewer
            }
            selectDocumentRow(v, doc, viewerType)
            if(!isMiniViewer && v is ViewGroup) {
                (parent.expandableListAdapter as MeetingTreeListViewAdapter).setHighlightedView(v)
            }
            // Keeps the mini viewer tree's selection in step with the clicked child, at the same
            // group and child indices. Tablets only: phones have no mini viewer, and its tree gets no
            // adapter there.
            if(!isMiniViewer) miniViewerMeetingTreeListView?.setSelectedChild(groupPosition, childPosition, true)
        }
        return false
    }

    private fun onOpenToolsClick(v: View) {
        openFragment(getViewerFragment())
    }

    /**
     * Flips the adapter's auto-expand flag and redraws the tree, and the button text follows the
     * new value. Nothing happens until a tree adapter exists.
     */
    private fun onExpandAllClick(v: View) {
        val adapter = treeAdapter
        if (adapter != null) {
            adapter.setAutoExpand(!adapter.getAutoExpand())
            treeAdapter?.notifyDataSetChanged()
            showDocumentsButton?.setText(if (treeAdapter?.getAutoExpand() == true)
                R.string.HIDE_DOCUMENTS
            else
                R.string.SHOW_DOCUMENTS)
        }
    }

    private fun refreshTree(){
        treeAdapter?.notifyDataSetChanged()
    }

    /**
     * The menu adapter's rows are reset first, so only the clicked row keeps the highlight and
     * tick. The status is chosen by comparing the row's visible text with the four QUORUM_SET
     * strings, so these must match the items built in showQuorumMenu. The id posted is the
     * repository meeting's nodeId; without one the change stays local.
     */
    private fun onQuorumMenuItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        quorumListAdapter?.resetRow()
        if (view is RelativeLayout) {
            val labelView = view.findViewById<View>(R.id.presence_label_text_view) as TextView
            val tickView = view.findViewById<View>(R.id.presences_tick_image_view) as ImageView
            quorumListAdapter?.setLabelViews(labelView, tickView)
            labelView.setTextColor(ViewUtils.getColorSafe(requireActivity(), R.color.lbPrimaryColor))
            ViewUtils.setViewVisibility(tickView, View.VISIBLE)
            //Map to the status and update the UI
            val label = labelView.getText().toString()
            val quorumStatus = this.getQuorumStatus()
            val nodeLocalNode = LBApplication.getApplication(requireActivity())
            val uid = nodeLocalNode?.documentRepository?.nodeId
            val newQuorumStatus: CountryContacts.Attendance
            if (label == resources.getString(R.string.QUORUM_SET_PRESENT)) {
                newQuorumStatus = CountryContacts.Attendance.Attending
                this.setQuorumStatus(newQuorumStatus)
                // The local status and text change before the request. If the server does not
                // store it, postQuorumStatus puts the previous status back.
                ViewUtils.setTextSafe(presenceStatusTextView, resources.getString(R.string.QUORUM_SET_PRESENT))
                //UPDATE STATUS ON SERVER
                if(uid != null) this.postQuorumStatus(uid, newQuorumStatus, shownBefore = quorumStatus)
            } else if (label == resources.getString(R.string.QUORUM_SET_ABSENT)) {
                newQuorumStatus = CountryContacts.Attendance.Absent
                this.setQuorumStatus(newQuorumStatus)
                ViewUtils.setTextSafe(presenceStatusTextView, resources.getString(R.string.QUORUM_SET_ABSENT))
                //UPDATE STATUS ON SERVER
                if(uid != null) this.postQuorumStatus(uid, newQuorumStatus, shownBefore = quorumStatus)
            } else if (label == resources.getString(R.string.QUORUM_SET_DELEGATE)) {
                newQuorumStatus = CountryContacts.Attendance.Delegate
                this.setQuorumStatus(newQuorumStatus)
                ViewUtils.setTextSafe(presenceStatusTextView, resources.getString(R.string.QUORUM_SET_DELEGATE))
                //UPDATE STATUS ON SERVER
                if(uid != null) this.postQuorumStatus(uid, newQuorumStatus, shownBefore = quorumStatus)
            } else if (label == resources.getString(R.string.QUORUM_SET_CONF_CALL)) {
                newQuorumStatus = CountryContacts.Attendance.Remote
                this.setQuorumStatus(newQuorumStatus)
                ViewUtils.setTextSafe(presenceStatusTextView, resources.getString(R.string.QUORUM_SET_CONF_CALL))
                //UPDATE STATUS ON SERVER
                if(uid != null) this.postQuorumStatus(uid, newQuorumStatus, shownBefore = quorumStatus)
            }

            // The status held before the click is passed as the previous status, so
            // updateQuorumPresence moves the user in the quorum tracker from the old status to the
            // new one. An unmatched label leaves quorumStatus unchanged, and the call then gets
            // the same old and new value.
            updateQuorumPresence(quorumStatus)
        }
    }

    /**
     * Tree item clicks come through the header-wrapped adapter. Anything that is not a
     * DocumentItem, such as a header row, reaches selectDocumentRow as null and shows the unknown
     * error dialog.
     */
    private fun onTreeItemClick(
        parent: AdapterView<*>, v: View, position: Int, id: Long
    ) {
        val isMiniViewer = !ViewUtils.isTabletFragmentActivity(requireActivity())
        val h: Any? = parent.getAdapter().getItem(position)
        val doc: DocumentItem? = if (h is DocumentItem) {
            h
        } else {
            null
        }
        val viewerType: CountryContacts.ViewerType
        if(isMiniViewer){
            viewerType = CountryContacts.ViewerType.FullViewer
        }else{
            viewerType = CountryContacts.ViewerType.MeetingMiniViewer
        }
        selectDocumentRow(v, doc, viewerType)
        // Phones stop here; row highlighting only applies on tablets.
        if(isMiniViewer) return
        if (v is ViewGroup && parent.getAdapter() is HeaderViewListAdapter) {
            val adapter = parent.adapter as HeaderViewListAdapter
            if (adapter.wrappedAdapter is ExpandableListAdapter) {
                if ((adapter.wrappedAdapter as ExpandableListAdapter) is MeetingTreeListViewAdapter) {
                    ((adapter.wrappedAdapter as ExpandableListAdapter) as MeetingTreeListViewAdapter).setHighlightedView(v)
                }
            }
        }
    }

    /**
     * Clears the selected look of the row's title and star, found by their tags, before deciding
     * what to open.
     */
    private fun selectDocumentRow(
        v: View,
        doc: DocumentItem?,
        viewerType: CountryContacts.ViewerType
    ) {
        val app = LBApplication.getApplication(requireActivity())
        app?.addLog(LogEvent("$logTag meetingTreeRowOnclickListenerMethod"))
        val textView = v.findViewWithTag<View>("document_meetings_title_text_view") as? TextView
        val starImageView = v.findViewWithTag<View>("meeting_document_row_title_star")
        ViewHelper.setSelectedState(textView, "0", starImageView)
        if (doc == null) {
            ViewUtils.showUnknownErrorDialog(requireActivity())
            return
        }

        // A document with a details node opens as a survey node. Offline, the node is first
        // restored from local storage when the sync service reports it stored under its nid ("0"
        // when null).
        if (doc.hasDetailsNode()) {
            val node: SurveyNode? = doc.getDetails()?.getNode()
            val app1 = LBApplication.getApplication(requireActivity())
            if (app1 != null && !app1.isOnlineMode) {
                val surveyNid = node?.nodeId
                if (getSyncService()?.isNodeStored(surveyNid ?: "0") == true && node != null) {
                    node.restore(requireActivity())
                }
            }
            if(node != null) openFile(node)
        } else {
            var fileEntry: MeetingFile? = null
            val app1 = LBApplication.getApplication(requireActivity())
            // Offline, or with no application, only a copy already present in the files dir may
            // open. Online, the file comes from the item's metadata through
            // createLBDocumentFromTag.
            if (app1 == null || !app1.isOnlineMode) {
                try {
                    val meeting = LBApplication.getApplication(requireActivity())?.documentRepository
                    fileEntry = if (meeting != null) FileDocument(doc, meeting) else null
                    var canOpen = false
                    if (LocalStorageManager.fileExistsInFilesDir(requireContext(), fileEntry?.getFileId())) {
                        val ctx = context
                        // canOpen needs the file to exist in the files dir. When the app also
                        // reports offline, a non-null entry must report isEditable true as well.
                        // Any exception prints its stack trace and stops.
                        val isOffline = if (ctx == null) false else LBApplication.getApplication(ctx)?.isOnlineMode == false
                        canOpen = !isOffline || !(fileEntry != null && !fileEntry.isEditable())
                    }
                    if (!canOpen) {
                        ViewUtils.showOfflineDocDeletedDialog(requireActivity(), resources.getString(R.string.MEETINGS))
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            } else {
                fileEntry = createLBDocumentFromTag(doc)
            }
            // The ViewerFileManager singleton receives the file before the viewer opens, and
            // getDocumentNid reads it back from there afterwards.
            val viewerFileManager = ViewerFileManager.obtainInstance()
            viewerFileManager.setDocument(fileEntry)
            // For a FileDocument, two values that LocalDocumentManager saved under the document
            // nid are copied onto the document.
            if(fileEntry is FileDocument){
                val localDocumentManager = LocalDocumentManager.obtain(requireActivity())
                val totalPageIndex = localDocumentManager.getLastViewedPageYp(requireContext(), viewerFileManager.getDocumentNid())
                val savedDocumentManager = LocalDocumentManager.obtain(requireActivity())
                val savedIndex: Int = savedDocumentManager.getLastViewedPage(requireContext(), viewerFileManager.getDocumentNid())
                (viewerFileManager.getDocument() as FileDocument).progress = totalPageIndex
                (viewerFileManager.getDocument() as FileDocument).pageCount = savedIndex
            }
            // Earlier viewer files are removed before opening: the last PDF and the temporary
            // print files.
            val tabs = (requireActivity() as LB_Activity_Tabs?)
            if (tabs != null) {
                val applicationContext = tabs.getApplicationContext()
                if(applicationContext != null){
                    LocalStorageManager.deleteLastPdf(applicationContext)
                }
            }
            LocalStorageManager.clearTempPrintFiles(requireActivity())
            meetingsLoaded = true
            if (fileEntry != null && tabs != null) {
                tabs.openViewableFile(fileEntry, viewerType, "")
            }
            // The chat session follows the opened document whenever it has a nid.
            val nodeNid = viewerFileManager.getDocumentNid()
            if(nodeNid != null){
                ChatSession.getOrCreate(requireActivity())?.documentId = nodeNid
                ChatSession.getOrCreate(requireActivity())?.signContext(tabs)
            }
        }
    }

    /**
     * Phones don't open surveys here: they prepare a survey deep link for the group and return,
     * and a missing group nid returns without one. Tablets load the mini tree around the node and
     * open the mini viewer with its current open state.
     */
    private fun openFile(node: SurveyNode) {
        if (!ViewUtils.isTabletFragmentActivity(requireActivity())) {
            this.requireActivity()
            val groupNid = LBApplication.getApplication(requireActivity())?.groupModel?.getNid() ?: return
            val nodeNid = node.nodeId
            if (nodeNid != null) {
                DeepLinkHandler.prepare(requireActivity(), groupNid, nodeNid, DeepLinkHandler.ContentType.survey)
            }
            return
        }
        val nodeNid = node.nodeId
        if (nodeNid != null) {
            showMiniViewerMeeting(nodeNid)
        }
        MeetingViewUtils.openMiniViewer(requireActivity(), this, isMiniViewerOpen(), node, null)
    }

    /**
     * Keeps the quorum's order and count. Each member is replaced by the GlobalState profile whose
     * uid matches ignoring case, or kept as is when no profile matches.
     */
    private fun getMembersForMeeting(quorumInfo: Attendance): ArrayList<UserProfile?> {
        val santaFeMembers = MeetingViewUtils.collectQuorumMembers(quorumInfo)
        //FETCH COMPLETE PROFILE AND OVERRIDE LIST

        val groupMembers = GlobalState.instance.results
        val memberList = ArrayList<UserProfile?>()
        for (member in santaFeMembers) {
            val complete2 = findMemberById(groupMembers, member.getUid())
            if (complete2 != null) {
                memberList.add(complete2)
                continue
            }
            memberList.add(member)
        }
        return memberList
    }

    /**
     * The first case-insensitive match wins, and a null list gives null.
     */
    private fun findMemberById(members: ArrayList<UserProfile>?, uid: String?): UserProfile? {
        if (members == null) {
            return null
        }
        for (member in members) {
            if (ViewUtils.equalsIgnoreCase(uid, member.getUid())) {
                return member
            }
        }
        return null
    }

    /**
     * Passes the offset computed by resizeMiniViewer to the activity's setTabIndex.
     */
    private fun setTabsOffset(tabsOffset: Int) {
        val tabs = (requireActivity() as LB_Activity_Tabs)
        tabs.setTabIndex(tabsOffset)
    }

    /**
     * Any tag other than "next" or "archived" counts as not empty.
     */
    private fun isTabEmpty(nextMeetings: ArrayList<Meeting2>?, archivedMeetings: ArrayList<Meeting2>?, tabTag: String): Boolean {
        if(tabTag == "next"){
            return nextMeetings == null || nextMeetings.size == 0
        }
        return tabTag == "archived" && (archivedMeetings == null || archivedMeetings.size == 0)
    }

    /**
     * Example: with activeTab "42" and next meetings whose nodeIds are 17 and 42, row 1 is
     * selected and meeting 42 becomes the repository; with no match, row 0 is used. After a
     * selection the method returns, so the no-content message only appears for an empty list. A
     * null list view returns without it, and activeList with a null next list falls through to the
     * archived branch.
     */
    private fun showMeetingsList(
        nextMeetings: ArrayList<Meeting2>?, archivedMeetings: ArrayList<Meeting2>?,
        activeList: Boolean, activeTab: String
    ) {
        if (activeList && nextMeetings != null) {
            val nextMeetingsListViewAdapter = MeetingsListAdapter(
                requireActivity(),
                nextMeetings, 0,
                false
            )
            meetingsAdapter = nextMeetingsListViewAdapter
            if (nextMeetingsListView == null) {
                return
            }
            nextMeetingsListView?.setAdapter(nextMeetingsListViewAdapter)
            if (nextMeetings.size != 0) {
                val defaultMeeting =
                    findMeetingOrFirst(nextMeetings, activeTab)
                val index = findMeetingIndex(nextMeetings, defaultMeeting)
                nextMeetingsListView?.setSelection(index)
                LBApplication.getApplication(requireActivity())
                    ?.documentRepository = defaultMeeting
                (requireActivity() as LB_Activity_Tabs).retrieveMeetingInformation(
                    defaultMeeting
                )
                return
            }
        } else {
            if (archivedMeetings == null) {
                return
            }
            // The archived adapter is not stored in meetingsAdapter, so updateQuorumPresence only
            // redraws the next list.
            val archivedMeetingsListViewAdapter = MeetingsListAdapter(requireContext(), archivedMeetings, 1)
            if (archivedMeetingsListView == null) {
                return
            }
            archivedMeetingsListView?.setAdapter(archivedMeetingsListViewAdapter)
            if (archivedMeetings.size != 0) {
                val defaultMeeting =
                    findMeetingOrFirst(archivedMeetings, activeTab)
                val index = findMeetingIndex(archivedMeetings, defaultMeeting)
                archivedMeetingsListView?.setSelection(index)
                LBApplication.getApplication(requireActivity())
                    ?.documentRepository = defaultMeeting
                (requireActivity() as LB_Activity_Tabs).retrieveMeetingInformation(
                    defaultMeeting
                )
                return
            }
        }
        updateNoContentMessage(true)
    }

    /**
     * Online, an empty list says NO_MEETING. Offline, isOfflineOrTrue on the group's canSync picks
     * NO_OFFLINE_MEETING or SYNC_FORBIDDEN_EXPLAIN. The left frame is hidden while the message
     * shows.
     */
    private fun updateNoContentMessage(show: Boolean) {
        if (show) {
            ViewUtils.setViewVisibility(noContentTextView, View.VISIBLE)
            val message = if (LBApplication.getApplication(requireActivity())?.isOnlineMode == true)
                resources.getString(R.string.NO_MEETING)
            else {
                val groupCanSync = LBApplication.getApplication(requireActivity())?.groupModel?.canSync
                val stringToDisplay = if (ViewUtils.isOfflineOrTrue(requireActivity(), groupCanSync)) getString(R.string.NO_OFFLINE_MEETING)
                else getString(R.string.SYNC_FORBIDDEN_EXPLAIN)
                stringToDisplay
            }
            ViewUtils.setTextSafe(noContentTextView, message)
            ViewUtils.setViewVisibility(left_frame_layout, View.GONE)
        } else {
            ViewUtils.setViewVisibility(noContentTextView, View.GONE)
            ViewUtils.setViewVisibility(left_frame_layout, View.VISIBLE)
        }
    }

    /**
     * Used online when the group's canSync is false: the switch and the resync icon are hidden and
     * SYNC_FORBIDDEN is shown.
     */
    private fun showSyncForbidden(){
        syncProgressBar?.visibility = View.GONE
        syncLayout?.visibility = View.VISIBLE
        ViewUtils.setViewVisibility(syncLayout, View.VISIBLE)
        ViewUtils.setVisibleOrGone(syncSwitch, false)
        ViewUtils.setVisibleOrGone(reSyncImageView, false)
        ViewUtils.setTextSafe(syncStatusTextView, getResources().getString(R.string.SYNC_FORBIDDEN))
    }

    /**
     * The meeting title becomes the print job name, and the attributes are the builder's defaults.
     */
    internal fun printDocument(webView: WebView, meetingTitle: String?) {
        val printManager =
            requireActivity().getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(
            meetingTitle,
            webView.createPrintDocumentAdapter(),
            PrintAttributes.Builder().build()
        )
    }

    /**
     * Builds the HTML off the main thread and includes documents only when the tree is
     * auto-expanded. It then loads the HTML in a new WebView and prints once the page has finished
     * loading. Null HTML, as with no repository meeting, prints nothing.
     */
    private fun printMeetingInfo() {
        val hostActivity = requireActivity()
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void): String? {
                val showDocuments = treeAdapter?.getAutoExpand() == true
                val meeting = LBApplication.getApplication(hostActivity)?.documentRepository
                val htmlBuilder = if (meeting != null) MeetingHtmlBuilder(hostActivity, meeting) else null
                return htmlBuilder?.buildHtml(showDocuments)
            }

            override fun onPostExecute(html: String?) {
                super.onPostExecute(html)
                // The fragment may be detached by the time the HTML is ready, and requireActivity
                // below would throw then.
                if (!this@MeetingsFragment.isAdded) return
                // The job title is read when printing starts, so it follows whichever meeting is
                // the repository at that moment.
                val title = LBApplication.getApplication(requireActivity())?.documentRepository?.getDescription()
                if (html != null) {
                    val webView = WebView(requireActivity())
                    printWebView = webView
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String?) {
                            printDocument(view, title)
                        }
                    }
                    webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
                }
            }
        }.execute()
    }

    /**
     * The dialog gets quorumInfo, which can be null before a meeting is shown.
     */
    private fun onMembersClick(it: View) {
        MeetingPresenceDialog(requireActivity(), quorumInfo).show()
    }

    private fun onPresenceClick(it: View) {
        showQuorumMenu(getPresenceLayout())
    }

    /**
     * Example: a lastSyncTime of 0f or null leaves the switch unchecked and shows SYNC_OFFLINE
     * only while the resync icon is hidden. A non-zero time checks the switch and shows the
     * formatted time.
     */
    private fun showSyncState(lastSyncTime: Float?, visible: Boolean) {
        syncProgressBar?.visibility = View.GONE
        syncLayout?.visibility = View.VISIBLE
        val isSynced = lastSyncTime != null && lastSyncTime != 0f
        syncSwitch?.let { ViewUtils.setSwitchCheckedSilently(it, isSynced, syncSwitchListener) }
        ViewUtils.setVisibleOrGone(syncSwitch, visible)
        val reSyncVisible = updateReSyncVisibility()
        ViewUtils.setViewVisibility(syncLayout, View.VISIBLE)
        if (isSynced) {
            val syncTime =
                lastSyncTime?.let { DateUtils.formatFloatTimestamp(requireContext(), it) }
            ViewUtils.setVisibleOrGone(syncStatusTextView, true)
            ViewUtils.setTextSafe(syncStatusTextView, syncTime)
        } else {
            ViewUtils.setVisibleOrGone(syncStatusTextView, !reSyncVisible)
            ViewUtils.setTextSafe(syncStatusTextView, resources.getString(R.string.SYNC_OFFLINE))
        }
    }

    /**
     * Giving a proxy opens the dialog with its last argument false and the title PROXY_VOTING;
     * revoking passes true and PROXY_REVOKE. Nothing opens without a current meeting.
     */
    private fun showProxyDialog(giveProxy: Boolean) {
        val meeting = currentMeeting
        val dialog: ProxyVoteDialogFragment? = if (meeting == null) null else ProxyVoteDialogFragment(meeting, this, !giveProxy)
        if (dialog != null) {
            dialog.titleText = getString(if (!giveProxy) R.string.PROXY_REVOKE else R.string.PROXY_VOTING)
        }
        dialog?.show(requireActivity().getSupportFragmentManager(), "proxy_vote_dialog_fragment")
    }

    private fun onGiveProxyClick(v : View){
        showProxyDialog(true)
    }

    private fun onRevokeProxyClick(v: View){
        showProxyDialog(false)
    }

    /**
     * getFlatListPosition returns a primitive, so the null check only guards against a null
     * treeView. Every group from 0 to count - 1 is expanded, and a null adapter counts as 0
     * groups.
     */
    private fun expandAllGroups(treeView: ExpandableListView?, mGroups: MeetingTreeListViewAdapter?) {
        var i = 0
        while (i < (mGroups?.getGroupCount() ?: 0)) {
            if (treeView?.getFlatListPosition(i.toLong()) != null) {
                treeView.expandGroup(i)
            }
            i++
        }
    }

    private fun showSortMenu(v: View) {
        val popup = PopupMenu(context, v)
        val inflater = popup.getMenuInflater()
        inflater.inflate(R.menu.sort_meetings_context_menu, popup.getMenu())
        popup.setOnMenuItemClickListener { menuItem: MenuItem ->
            this.onSortMenuItemClick(
                menuItem
            )
        }
        popup.show()
    }

    /**
     * Compares nodeIds ignoring case. An empty list or no match gives 0, the first row.
     */
    private fun findMeetingIndex(meetings: ArrayList<Meeting2>, meeting: Meeting2): Int {
        if (!ViewUtils.isNotEmpty(meetings)) {
            return 0
        }
        for (i in 0 until meetings.size) {
            if (ViewUtils.equalsIgnoreCase(meeting.nodeId, meetings[i].nodeId)) {
                return i
            }
        }
        return 0
    }

    /**
     * Unlike findMeetingIndex, this compares ids exactly. It falls back to the first meeting, so
     * the list must not be empty; callers check its size first.
     */
    private fun findMeetingOrFirst(meetings: ArrayList<Meeting2>, activeTab: String): Meeting2 {
        for (meeting in meetings) {
            if (meeting.nodeId == activeTab) {
                return meeting
            }
        }
        return meetings.get(0)
    }

    /**
     * Clears the no-content message, then shows the next list when that tab is selected and the
     * list exists. Otherwise it shows the archived list, or nothing when that list is null.
     */
    private fun updateLists(nextMeetings: ArrayList<Meeting2>?, archivedMeetings: ArrayList<Meeting2>?){
        var activeList = false
        updateNoContentMessage(false)
        if (selectedTab == "next" && nextMeetings != null) {
            activeList = true
        } else if (archivedMeetings == null) {
            return
        }
        showMeetingsList(nextMeetings, archivedMeetings, activeList, getActiveTab())
    }

    /**
     * Entry point for new list data. An open mini viewer is closed first, and unless updating is
     * true the archived list is sorted in place. The archived list is then stored as the search
     * view's tag, which onQueryText filters, before the lists are drawn.
     */
    fun refreshLists(
        nextMeetings: ArrayList<Meeting2>?, archivedMeetings: ArrayList<Meeting2>?, updating: Boolean = false
    ) {
        val o = LBApplication.getApplication(requireActivity())
        o?.addLog(LogEvent("$logTag updateMeetingsFragmentLeftView"))
        if(isMiniViewerOpen()) MeetingViewUtils.closeMeetingTabs(requireActivity() as LB_Activity_Tabs, this)
        if (!updating) {
            Meeting2.companion.sortMeetings(requireActivity(), archivedMeetings, true)
        }
        setSearchVisibility(isTabEmpty(nextMeetings, archivedMeetings, selectedTab))
        if(requireActivity() is LB_Activity_Tabs){
            notifyCurrentMeetings(nextMeetings)
            val selectedSection = (requireActivity() as LB_Activity_Tabs).getSelectedSection()
            handleTabSelection(Meeting2.companion.findSelectedMeeting(nextMeetings, archivedMeetings, selectedSection))
        }
        ViewUtils.setViewTag(searchView, archivedMeetings)
        updateLists(nextMeetings, archivedMeetings)
    }

    fun getQuorumStatus(): CountryContacts.Attendance? {
        return quorumStatus
    }

    fun setQuorumStatus(quorumStatus: CountryContacts.Attendance?) {
        this.quorumStatus = quorumStatus
    }

    /**
     * Posts in the background. Only an HTTP 200 result refreshes the activity's known meetings for
     * this id. Any other status, or an exception before one arrives, shows the error dialog and
     * puts shownBefore, when given, back as the status on screen. functionPostProcess runs on the
     * main thread whatever the outcome.
     */
    fun postQuorumStatus(meeting_id: String, quorumStatus: CountryContacts.Attendance, functionPostProcess: () -> Unit = {}, shownBefore: CountryContacts.Attendance? = null){
        val app = LBApplication.getApplication(requireActivity())
        app?.addLog(LogEvent("$logTag changeQuorumStatusWSCall"))
        object : AsyncTask<Void, Void, Int>() {
            override fun doInBackground(vararg params: Void): Int? {
                var responseCode: Int? = null
                try {
                    responseCode = GroupWebServices.getInstance(
                            requireActivity()
                        ).postQuorum(
                            meeting_id,
                            quorumStatus
                        )
                    // A 200 response also updates the activity's known meetings here, on the
                    // background thread, before onPostExecute runs.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        (requireActivity() as LB_Activity_Tabs).updateKnownMeetingsForCall(
                            meeting_id
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return responseCode
            }

            override fun onPostExecute(responseCode: Int?) {
                super.onPostExecute(responseCode)
                // The isAdded check guards the requireActivity calls below. When the fragment is
                // detached, only functionPostProcess runs.
                if (responseCode != HttpURLConnection.HTTP_OK && isAdded) {
                    if (shownBefore != null) {
                        setQuorumStatus(shownBefore)
                        // The failed new status is passed as the previous one, so the tracker
                        // moves the user from it back to shownBefore before the text is read again
                        // from the meeting.
                        updateQuorumPresence(quorumStatus)
                        updateQuorumStatusText()
                    }
                    ViewUtils.showUnknownErrorDialog(requireActivity())
                }
                functionPostProcess()
            }
        }.execute()
    }

    /**
     * Reads the user's status from the current meeting again, overwriting quorumStatus, and maps
     * it to its label. A missing user queries with "". Null, Unconfirmed or any other value shows
     * QUORUM_SET_UNCONFIRMED.
     */
    private fun updateQuorumStatusText(){
        quorumStatus = currentMeeting?.getUserStatus(LBApplication.getApplication(requireActivity())?.userSession?.getOrLoadUser(requireActivity())?.getUid() ?: "")
        val presenceString : Int = when(quorumStatus){
            CountryContacts.Attendance.Attending -> {
                R.string.QUORUM_SET_PRESENT
            }
            CountryContacts.Attendance.Absent -> {
                R.string.QUORUM_SET_ABSENT
            }
            CountryContacts.Attendance.Remote -> {
                R.string.QUORUM_SET_CONF_CALL
            }
            CountryContacts.Attendance.Delegate -> {
                R.string.QUORUM_SET_DELEGATE
            }
            else -> {
                R.string.QUORUM_SET_UNCONFIRMED
            }
        }
        ViewUtils.setTextSafe(presenceStatusTextView, resources.getString(presenceString))
    }

    /**
     * Each shown meeting starts with its documents expanded, so the button reads HIDE_DOCUMENTS.
     * Without a tree adapter an analytics event is logged instead.
     */
    private fun updateDocumentsButton(){
        if(treeAdapter != null){
            treeAdapter?.setAutoExpand(true)
            showDocumentsButton?.setText(if (treeAdapter?.getAutoExpand() == true) R.string.HIDE_DOCUMENTS else R.string.SHOW_DOCUMENTS)
            treeAdapter?.notifyDataSetChanged()
        }else{
            ViewUtils.logAnalyticsEvent(requireActivity(), "meetingTreeListViewAdapter is null")
        }
    }

    /**
     * The menu lists present, conference call, absent and delegate in that order, and the adapter
     * gets the user's current status (Unconfirmed when unknown). quorumStatus is refreshed from
     * the meeting before the popup opens, and onQuorumMenuItemClick reads it as the previous
     * status.
     */
    private fun showQuorumMenu(anchorView: LinearLayout?) {
        val popup = ListPopupWindow(requireActivity())
        val quorumStatuses = currentMeeting?.getUserStatus(LBApplication.getApplication(requireActivity())?.userSession?.getOrLoadUser(requireActivity())?.getUid() ?: "")
        quorumStatus = quorumStatuses
        val items: ArrayList<String> = ArrayList<String>()
        items.add(resources.getString(R.string.QUORUM_SET_PRESENT))
        items.add(resources.getString(R.string.QUORUM_SET_CONF_CALL))
        items.add(resources.getString(R.string.QUORUM_SET_ABSENT))
        items.add(resources.getString(R.string.QUORUM_SET_DELEGATE))
        quorumListAdapter = PresenceStatusAdapter(requireActivity(), quorumStatus ?: CountryContacts.Attendance.Unconfirmed, items)
        popup.setAnchorView(anchorView)
        popup.setAdapter(quorumListAdapter)
        popup.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            this.onQuorumMenuItemClick(
                parent,
                view,
                position,
                id
            )
        }
        popup.show()
    }

    /**
     * Animates the mini viewer layout's translationX from currentOffset to offset over the
     * animation_duration resource, and each frame goes through onAnimationUpdate.
     */
    private fun animateMiniViewer(currentOffset: Int, offset: Int){
        val animator : ValueAnimator = ValueAnimator.ofInt(currentOffset, offset)
        animator.addUpdateListener { animation ->
            this.onAnimationUpdate(animation)
        }
        // The shadow view is hidden at the end of the slide only when the target is exactly
        // screenWidth or -screenWidth. isMiniViewerOpen reads that shadow's visibility, so the viewer still counts
        // as open until the slide ends.
        if(offset == screenWidth || offset == -screenWidth){
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    ViewUtils.setVisibleOrGone(getMiniShadowView(), false)
                }
            })
        }
        animator.duration = requireActivity().resources.getInteger(R.integer.animation_duration).toLong()
        animator.start()
    }

    /**
     * Applies each animated int as translationX. The layout is looked up on every frame, so a
     * missing layout just skips that frame.
     */
    private fun onAnimationUpdate(valueAnimator: ValueAnimator){
        val offset = valueAnimator.animatedValue as Int
        val layout = getMiniPdfLayout()
        layout?.setTranslationX(offset.toFloat())
    }

    /**
     * Tablets only, and the layout's params must be FrameLayout.LayoutParams. Example: screenWidth
     * 1200, tabsWidthOffset 800 and a 100 px left_navigation_layout_width give a 900 px wide
     * viewer and a miniViewerOffset of 300, which also goes to the activity's tab index.
     */
    private fun resizeMiniViewer(){
        if(!ViewUtils.isTabletFragmentActivity(requireActivity())) return
        val layout = miniPdfViewerLayout?.layoutParams as FrameLayout.LayoutParams
        val newWidth = tabsWidthOffset + resources.getDimension(R.dimen.left_navigation_layout_width).toInt()
        //Resize view
        layout.width = newWidth
        miniPdfViewerLayout?.setLayoutParams(layout)
        miniViewerOffset = screenWidth - newWidth
        setTabsOffset(miniViewerOffset)
    }

    /**
     * Example with miniViewerOffset 300: translation 500 and increment 50 move the viewer to 450.
     * Translation 320 and increment 50 give 270, which is returned without moving, so a positive
     * drag never takes the viewer past its open position. A negative increment always moves it,
     * from 300 with -40 to 340. Without a layout the offset starts from 0.
     */
    fun moveMiniViewer(offsetIncremental: Int) : Int{
        val translation: Int? = getMiniPdfLayout()?.translationX?.toInt()
        var currentOffset = 0
        if(offsetIncremental >= 0){
            if (translation != null) currentOffset = translation - offsetIncremental
            if(currentOffset <= miniViewerOffset){
                return currentOffset
            }
            getMiniPdfLayout()?.setTranslationX(currentOffset.toFloat())
        }else{
            if (translation != null) currentOffset = translation - offsetIncremental
            getMiniPdfLayout()?.setTranslationX(currentOffset.toFloat())
        }
        return currentOffset
    }

    /**
     * Every call clears miniViewerTransition. The open position is miniViewerOffset and the closed
     * one is screenWidth, both negated in RTL. Only the animated states need the current
     * translation, and they return without one.
     */
    fun setMiniViewerState(miniViewerState: MiniViewerState) {
        val currentOffset: Int? = getMiniPdfLayout()?.translationX?.toInt()
        var offsetWithSignTemp: Int
        miniViewerTransition = false
        when (miniViewerState) {
            MiniViewerState.MiniViewerOnOriginalPlaceWithoutAnimation -> {
                offsetWithSignTemp = miniViewerOffset
                if (ViewUtils.isRtl(requireActivity())) {
                    offsetWithSignTemp = -offsetWithSignTemp
                }
                getMiniPdfLayout()?.setTranslationX(offsetWithSignTemp.toFloat())
            }

            // Only a close targets plus or minus screenWidth, which makes animateMiniViewer hide
            // the shadow when the slide ends.
            MiniViewerState.CloseMiniViewer -> {
                offsetWithSignTemp = screenWidth
                if (ViewUtils.isRtl(requireActivity())) {
                    offsetWithSignTemp = -screenWidth
                }
                if (currentOffset == null) return
                animateMiniViewer(currentOffset, offsetWithSignTemp)
            }

            MiniViewerState.MiniViewerOnOriginalPlaceWithAnimation -> {
                offsetWithSignTemp = miniViewerOffset
                if (ViewUtils.isRtl(requireActivity())) {
                    offsetWithSignTemp = -offsetWithSignTemp
                }
                if (currentOffset == null) return
                animateMiniViewer(currentOffset, offsetWithSignTemp)
            }

            else -> {
                offsetWithSignTemp = miniViewerOffset
                if (ViewUtils.isRtl(requireActivity())) {
                    offsetWithSignTemp = -offsetWithSignTemp
                }
                getMiniPdfLayout()?.setTranslationX(offsetWithSignTemp.toFloat())
            }
        }
    }

    /**
     * The query is trimmed of characters up to and including space. A null or blank query restores
     * the full archived list. Results always go to the archived list, with a null next list.
     */
    private fun getResultList(query: String?, archivedMeetings: ArrayList<Meeting2>) {
        if (query != null && query.trim { it <= ' ' }.length > 0) {
            val results =
                Meeting2.companion.filterMeetings(archivedMeetings, query.trim { it <= ' ' })
            showMeetingsList(null, results, false, getActiveTab())
        } else {
            showMeetingsList(null, archivedMeetings, false, getActiveTab())
        }
    }

    /**
     * filterMembers never adds null, which is why the list can be passed on as an
     * ArrayList<UserProfile>. Example: 5 quorum members, 3 of whose uids are present or vision,
     * give a stack of 3 and the QUORUM_SEE_X_PARTICIPANTS text with "3"; with 0 the plain
     * QUORUM_SEE_PARTICIPANTS text shows.
     */
    private fun showParticipants(participants: Attendance) {
        val memberList: ArrayList<UserProfile?> = getMembersForMeeting(participants)
        val attendantsIds: ArrayList<String>? = participants.getPresentOrVisionUids()
        val membersUsing: ArrayList<UserProfile?> = filterMembers(memberList, attendantsIds)
        ViewHelper.showMemberStack(
            requireActivity(),
            members_frame_layout,
            membersUsing as ArrayList<UserProfile>,
            resources.getDimension(R.dimen.meeting_member_list_dimension).toInt(),
            quorumRelativeLayout,
            false
        )
        if (membersUsing.size > 0) {
            ViewUtils.setTextSafe(show_x_attendees_text_view, resources.getString(R.string.QUORUM_SEE_X_PARTICIPANTS, membersUsing.size.toString()))
        } else {
            ViewUtils.setTextSafe(show_x_attendees_text_view, resources.getString(R.string.QUORUM_SEE_PARTICIPANTS))
        }
    }

    /**
     * Uids are matched exactly here, unlike findMemberById. Null entries are dropped, and a null
     * input gives an empty list.
     */
    private fun filterMembers(
        groupMembers: ArrayList<UserProfile?>?,
        attendantIds: ArrayList<String>?
    ): ArrayList<UserProfile?> {
        val selectedMembers: ArrayList<UserProfile?> = ArrayList<UserProfile?>()
        if (groupMembers != null && attendantIds != null) {
            for (member in groupMembers) {
                if (member == null || !attendantIds.contains(member.getUid())) continue
                selectedMembers.add(member)
            }
        }
        return selectedMembers
    }

    /**
     * Online, a null canSync hides the sync row, false shows the forbidden state, and a missing
     * repository meeting leaves the row untouched; otherwise the last sync is shown. Offline, a
     * meeting never synced (null or 0) hides the sync status. Example: online with canSync true
     * and lastSync 0f shows the unchecked switch.
     */
    fun refreshSyncUi() {
        val manager = LocalMeetingsManager.getInstance(requireActivity())
        val canSync = LBApplication.getApplication(requireActivity())?.groupModel?.canSync
        val lastSyncTime: Float?
        if (LBApplication.getApplication(requireActivity())?.isOnlineMode == true) {
            if (canSync == null) {
                hideSyncProgress()
                return
            }
            if (!canSync) {
                showSyncForbidden()
                return
            }
            if (LBApplication.getApplication(requireActivity())?.documentRepository == null) {
                return
            }
            lastSyncTime = manager.getLastSync(LBApplication.getApplication(requireActivity())?.documentRepository?.nodeId)
        } else {
            lastSyncTime = manager.getLastSync(LBApplication.getApplication(requireActivity())?.documentRepository?.nodeId)
            //THE GROUP NEVER LOADED. WE DO NOT SHOW ITS SYNC STATUS
            if (lastSyncTime == null || lastSyncTime == 0f) {
                hideSyncStatus()
                return
            }
        }
        showSyncState(lastSyncTime, true)
    }

    fun hideSyncStatus(){
        syncProgressBar?.visibility = View.GONE
        syncLayout?.visibility = View.GONE
        syncLayout?.visibility = View.GONE
    }

    /**
     * The icon is shown and enabled only when the repository meeting has a non-zero last sync and
     * the app is online. showSyncState uses the returned value to decide on the status text.
     */
    fun updateReSyncVisibility(): Boolean {
        val syncManager = LocalMeetingsManager.getInstance(requireContext())
        val lastSyncTime = syncManager.getLastSync(LBApplication.getApplication(requireActivity())?.documentRepository?.nodeId)
        val shouldShow = (lastSyncTime != null && lastSyncTime != 0f) && LBApplication.getApplication(requireActivity())?.isOnlineMode == true
        ViewUtils.setVisibleOrGone(reSyncImageView, shouldShow)
        ViewUtils.setEnabledWithAlpha(reSyncImageView, shouldShow)
        return shouldShow
    }

    /**
     * Returns false when a meeting with this nid is in the list and its complete JSON is
     * non-empty, or when the nid is not in the list (the meeting may be in the other list, which
     * the pending deep link then opens). An empty nid or a found meeting with empty JSON return
     * true. The caller then clears the pending deep link.
     */
    private fun isMeetingInList(meetingsList: ArrayList<Meeting2>?, currentMeetingNid: String?): Boolean {
        if(ViewUtils.isNullOrEmpty(currentMeetingNid)) return true
        for (i in meetingsList?.indices ?: emptyList<Int>()) {
            val meeting = meetingsList?.get(i)
            if (meeting?.nodeId == currentMeetingNid) {
                return ViewUtils.isNullOrEmpty(meeting!!.getCompleteJsonText())
            }
        }
        return false
    }

    /**
     * updateMeetingsFragmentRightView reads quorumInfo right after this call. Give proxies shows
     * only when hasConflictsFlag returns true, and revoke only when isInvitedLater returns true.
     */
    private fun setCurrentMeeting(meeting: Meeting2) {
        currentMeeting = meeting
        setCurrentNode(meeting)
        quorumInfo = meeting.getInvitations()
        giveProxiesButton?.visibility = if (currentMeeting?.hasConflictsFlag() != true) View.GONE else View.VISIBLE
        revokeProxiesButton?.visibility = if (currentMeeting?.isInvitedLater() == true) View.VISIBLE else View.GONE
    }

    /**
     * An empty conference link hides the conference block.
     */
    private fun updateConferenceVisibility(meeting: Meeting2) {
        if (meeting.getVcLink().length == 0) {
            meetingConference?.visibility = View.GONE
        } else {
            meetingConference?.visibility = View.VISIBLE
        }
    }

    /**
     * Names and avatars are written in place into the present, delegate and remote participant
     * lists, from the GlobalState profile with the same uid (case ignored). Entries without a uid
     * or a matching profile keep their values.
     */
    private fun fillParticipantProfiles(quorumInfo: Attendance) {
        val groupMembers = GlobalState.instance.results
        val attendees = quorumInfo.getPresentParticipants()
        for (index in attendees?.indices ?: emptyList<Int>()) {
            val participant = attendees?.get(index) ?: continue
            val uid = participant.getUid() ?: continue
            val profile = findMemberById(groupMembers, uid) ?: continue
            participant.setName(profile.getDisplayName())
            participant.setAvatar(profile.getAvatar())
        }
        val delegates = quorumInfo.getDelegateParticipants()
        for (index in delegates?.indices ?: emptyList<Int>()) {
            val participant = delegates?.get(index) ?: continue
            val uid = participant.getUid() ?: continue
            val profile = findMemberById(groupMembers, uid) ?: continue
            participant.setName(profile.getDisplayName())
            participant.setAvatar(profile.getAvatar())
        }
        val guests = quorumInfo.getRemoteParticipants()
        for (index in guests?.indices ?: emptyList<Int>()) {
            val participant = guests?.get(index) ?: continue
            val uid = participant.getUid() ?: continue
            val profile = findMemberById(groupMembers, uid) ?: continue
            participant.setName(profile.getDisplayName())
            participant.setAvatar(profile.getAvatar())
        }
    }

    /**
     * Opens the full viewer with the given fragment and, for the tabs activity, marks a refresh as
     * pending.
     */
    private fun openFragment(fragment: Fragment?){
        MeetingViewUtils.openFullViewer(requireActivity(), fragment)
        if((requireActivity() is LB_Activity_Tabs)){
            (requireActivity() as LB_Activity_Tabs).setRefreshPending(true)
        }
    }

    /**
     * A details name equal to "1" is rewritten to "0" on the item itself. A missing metadata document gives a
     * null file. The file gets the current group as its local path and has its vote cleared before
     * opening.
     */
    private fun createLBDocumentFromTag(meetingDocumentItem: DocumentItem): MeetingFile? {
        val app = LBApplication.getApplication(requireActivity())
        app?.addLog(LogEvent("$logTag createLBDocumentFromTag"))
        // A missing details object yields "", which never equals "1".
        val documentName: String? = if (meetingDocumentItem.getDetails() == null) {
            ""
        } else {
            meetingDocumentItem.getDetails()?.getName()
        }
        if (documentName != null && documentName == "1") {
            meetingDocumentItem.getDetails()?.setName("0")
        }
        val groupId = LBApplication.getApplication(requireActivity())?.groupModel?.getNid()
        // A null metadata or document passes through as a null file, which selectDocumentRow then
        // does not open.
        val document: MeetingFile? = meetingDocumentItem.getMetadata()?.getDocument()
        document?.setLocalPath(groupId)
        document?.setDownloadTask(null)
        return document
    }

    /**
     * Does nothing before the layout is bound.
     */
    fun setOpenViewerVisible(visible: Boolean) {
        val group = openViewerLayout ?: return
        group.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows SYNC_MEETING_COMPLETE once per finished sync, because the meeting id is removed from
     * syncTypes after the dialog. A null id or a null syncTypes map shows nothing.
     */
    fun showSyncCompleteIfNeeded(meetingId: String?) {
        if (meetingId != null) {
            val completedSyncs = LBApplication.getApplication(requireActivity())?.userTracker?.syncTypes
            if (completedSyncs == null) {
                return
            }
        }
        if (meetingId == null) {
            return
        }
        if (LBApplication.getApplication(requireActivity())?.userTracker?.syncTypes?.containsKey(meetingId) == true) {
            val title = resources.getString(R.string.MEETINGS)
            val message = resources.getString(R.string.SYNC_MEETING_COMPLETE)
            ViewUtils.showInfoDialog(requireActivity(), title, message)
            LBApplication.getApplication(requireActivity())?.userTracker?.syncTypes?.remove(meetingId)
        }
    }

    /**
     * Fills the right-hand panel for a meeting. The view is recorded, the sync UI refreshed and
     * the meeting set as current, so quorumInfo is ready for updateQuorumInfo. Then the header is
     * bound when all four text views exist, followed by the tree, the sync-complete dialog, the
     * documents button and the conference block. A user whose status is Unconfirmed is asked for
     * attendance.
     */
    fun updateMeetingsFragmentRightView(lb_meetings: Meeting2) {
        val meetingNid = lb_meetings.nodeId
        if (meetingNid != null) {
            NodeViewLogger.instance.recordNodeViewed(requireActivity(), meetingNid)
        }
        refreshSyncUi()
        LBApplication.getApplication(requireActivity())?.addLog(LogEvent("$logTag updateMeetingsFragmentRightView"))
        setCurrentMeeting(lb_meetings)
        updateNoContentMessage(false)
        updateQuorumInfo(lb_meetings.getArchived(), quorumInfo)
        val title = meetingTitle
        val description = meetingDescription
        val address = meetingAddress
        val date = meetingDate
        if (title != null && description != null && address != null && date != null) {
            MeetingViewUtils.bindMeetingDetails(requireActivity(), title, description, address, LB_Meeting_Separator_To_Date, date, lb_meetings)
        }
        if (LBApplication.getApplication(requireActivity())?.isOnlineMode == true) {
            updatePrintButton()
        }
        showMeetingTree(lb_meetings)
        showSyncCompleteIfNeeded(lb_meetings.nodeId)
        updateDocumentsButton()
        updateConferenceVisibility(lb_meetings)
        val uid = LBApplication.getApplication(requireActivity())?.userSession?.getOrLoadUser(requireActivity())?.getUid() ?: ""
        if (lb_meetings.getUserStatus(uid) == CountryContacts.Attendance.Unconfirmed) {
            val attendanceDialog = AttendanceDialog()
            attendanceDialog.documentPanel = this
            val fragmentManager = activity?.supportFragmentManager
            if (fragmentManager != null) {
                attendanceDialog.show(fragmentManager, "meeting_attendance_dialog_fragment")
            }
        }
    }

    /**
     * Video and audio files both get an AudioFragment; every other file type gets a
     * PdfViewerFragment.
     */
    fun createViewerFragment(viewableFile: MeetingFile): BaseFragment {
        return if (ViewerFileManager.obtainInstance().getFileType(viewableFile) == FileType.Video) AudioFragment()
        else if (ViewerFileManager.obtainInstance().getFileType(viewableFile) == FileType.Audio) AudioFragment()
        else PdfViewerFragment()
    }

    /**
     * The quorum tracker is updated only when quorumInfo, the user's participant entry, the
     * previous status and quorumStatus all exist. notifyDataSetChanged is called on the menu
     * adapter and the next list adapter in every case.
     */
    fun updateQuorumPresence(previousStatus: CountryContacts.Attendance?) {
        val info = quorumInfo
        val participant = if (info == null) {
            null
        } else {
            val userUid = LBApplication.getApplication(requireActivity())?.userSession?.getOrLoadUser(requireActivity())?.getUid() ?: ""
            QuorumTracker.instance.findMember(info, userUid)
        }
        val currentStatus = quorumStatus
        if (currentStatus != null) {
            val currentInfo = quorumInfo
            if (currentInfo != null && participant != null && previousStatus != null) {
                QuorumTracker.instance.updateStatus(currentInfo, participant, previousStatus, currentStatus)
            }
        }
        val selectedStatus = quorumStatus
        if (selectedStatus != null) {
            quorumListAdapter?.setPresenceStatus(selectedStatus)
        }
        quorumListAdapter?.notifyDataSetChanged()
        meetingsAdapter?.notifyDataSetChanged()
    }

    /**
     * A null quorumInfo skips everything. Participant profiles are filled in before the
     * participants are shown.
     */
    fun updateQuorumInfo(meetingIsArchived: String, quorumInfo: Attendance?) {
        if (quorumInfo == null) {
            return
        }
        LBApplication.getApplication(requireActivity())?.addLog(LogEvent("$logTag updateQuorumInfo"))
        fillParticipantProfiles(quorumInfo)
        showParticipants(quorumInfo)
        updateSyncControls(meetingIsArchived, quorumInfo)
        updateQuorumStatusText()
    }

    /**
     * On return to the screen, an open mini viewer snaps back to its open offset without
     * animation.
     */
    override fun onResume() {
        super.onResume()
        if(isMiniViewerOpen()){
            setMiniViewerState(MiniViewerState.MiniViewerOnOriginalPlaceWithoutAnimation)
        }
    }

    companion object
}
