/*
 * Shows the announcements, polls or surveys of the current group as a list beside a
 * ToolDetailsView, with the category taken from the host tabs activity when the view is built.
 * onCreateView binds the shared list to the field for that category, and onViewCreated, onResume
 * after a pause, and the finished-polls switch all go through refreshVisibility to reload it. Each
 * load reads from the web service in an AsyncTask when the app is online, or from ToolsManager at
 * once when offline. The result then passes through the category's set*Adapter, updateEmptyMessage
 * and show*Details, in that order. The adapter field, a one-shot clickedTools selection on the
 * activity and a poll load counter are shared across these steps.
 */
package app.pdf.viewer

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.resources.ViewIds
import app.adapters.ToolsListAdapter
import app.belvenor.SurveyWebService
import app.belvenor.WebServiceClient
import app.node.AnnouncementNode
import app.node.SurveyNode
import app.node.VoteNode
import app.session.ToolsManager
import app.util.ToolListUtils
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.CustomSlidingPanel
import com.alsavio.LB_Custom_Views.ToolDetailsView
import com.alsavio.LB_Objects.CountryContacts.VoteKind
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

class ToolsDetailsFragment : TabsFragment() {
    private var addToolImage: ImageView? = null
    private var announcementList: ListView? = null
    private var surveyList: ListView? = null
    private var pollList: ListView? = null
    /**
     * Holds whichever ToolsListAdapter was built last by a set*Adapter method;
     * updateSelectionState reads its selected holder, so it must match the list on screen.
     */
    private var adapter: ToolsListAdapter? = null
    private var progressBar: ProgressBar? = null
    private var tabs: LB_Activity_Tabs? = null
    private var detailsView: ToolDetailsView? = null
    /**
     * Stays null if the activity gives no category, in which case no details view or list is bound
     * and refreshVisibility does nothing.
     */
    private var toolCategory: VoteKind? = null
    /**
     * Backing store for the toolsManager getter below; stays null until the first offline load.
     */
    private var cachedToolsManager: ToolsManager? = null
    private var showFinishedSwitch: SwitchCompat? = null
    private var showFinishedText: TextView? = null
    private var emptyMessage: TextView? = null
    /**
     * Set by onPause and cleared by onViewCreated, so only a resume that follows a pause reloads
     * the list.
     */
    private var reloadOnResume = false
    /**
     * Counts poll loads; an online poll result is used only if no later loadPolls call has begun
     * in the meantime.
     */
    private var pollLoadGeneration = 0
    private val announcementClickListener =
        AdapterView.OnItemClickListener { adapterView, view, i, l ->
            selectAnnouncement(view, i)
        }
    private val pollClickListener =
        AdapterView.OnItemClickListener { adapterView, view, i, l ->
            selectPoll(view, i)
        }
    private val surveyClickListener =
        AdapterView.OnItemClickListener { adapterView, view, i, l ->
            selectSurvey(view, i)
        }
    private val addClickListener = View.OnClickListener { view ->
        openCreateTool(
            view
        )
    }

    /**
     * Reads the category string that onCreateView put on the add button's tag and returns quietly
     * if the tag is missing or not a String. For type "poll" and group id 42 the URL ends in
     * "node/add/poll?og_group_ref=42". Announcements use the path form ending in
     * "node/42/announcement/create".
     */
    private fun openCreateTool(view: View) {
        val type = view.tag as? String ?: return

        val activity = activity
        val groupId = activity?.let {
            LBApplication.getApplication(it)?.groupModel?.nid
        }

        val url = if (type == "announcement") {
            WebServiceClient.getInstance().getBaseUrl() + "node/" + groupId+ "/announcement/create"
        } else {
            WebServiceClient.getInstance().getBaseUrl() + "node/add/" + type + "?og_group_ref=" + groupId
        }

        // tabs is only set in onCreateView, so before that the click opens nothing.
        if (tabs != null) {
            tabs!!.startWebViewActivity(
                requireActivity(),
                resources.getString(R.string.BACK),
                url,
                true,
                false
            )
        }
    }

    /**
     * True when the finished-polls switch is on; passed to loadPolls and checked by
     * updateEmptyMessage.
     */
    private var showFinished = false

    /**
     * Order matters: the adapter handles the row click first, then the selection state moves to
     * the tapped row, and only then does the details pane show the node at that position.
     */
    private fun selectAnnouncement(view: View, position: Int) {
        (announcementList?.adapter as ToolsListAdapter).onRowClick(view, position)

        updateSelectionState(view)

        val adapter = announcementList?.adapter
        val node = adapter?.getItem(position) as AnnouncementNode

        detailsView?.setCurrentNode(node)
    }

    /**
     * Hides both spinners whatever the result, then shows the details container only when there
     * are items. The node action controls are shown instead when the list is empty. Returns the
     * node to show first, or null for an empty list.
     */
    private fun setAnnouncementAdapter(list: ArrayList<AnnouncementNode>): AnnouncementNode? {
        ViewUtils.setViewVisibility(progressBar, View.GONE)
        ViewUtils.setViewVisibility(
            detailsView?.tools_details_right_progress_bar,
            View.GONE
        )

        val hasData = ViewUtils.isNotEmpty(list)
        ViewUtils.setVisibleOrGone(
            detailsView?.whole_tool_details_container_linear_layout,
            hasData
        )

        detailsView?.setNodeActionsVisible(!hasData, "announcement")

        // When the tabs activity carries a clicked tool, that id picks the node and is then
        // cleared, so it applies to one load only. Later reloads fall back to the first item. A
        // missing nid becomes an empty id.
        if (hasData) {
            var node: AnnouncementNode?

            if (tabs != null && tabs!!.clickedTools != null) {
                val announcementId: String = tabs?.clickedTools?.nid ?: ""
                tabs?.clickedTools = null
                node = AnnouncementNode.findNodeById(list, announcementId)
            } else {
                // Reached only when isNotEmpty reported items, so index 0 exists.
                node = list[0]
            }

            adapter = ToolsListAdapter(
                requireActivity(),
                list,
                false,
                node,
                panelView as CustomSlidingPanel
            )

            announcementList?.adapter = adapter

            return node
        } else {
            // An empty adapter still replaces the old one so rows from a previous load do not stay
            // visible.
            adapter = ToolsListAdapter(
                requireActivity(),
                ArrayList<Any>(),
                false,
                null,
                panelView as CustomSlidingPanel
            )
            announcementList?.adapter = adapter
        }

        return null
    }

    /**
     * Clears the look of the previously selected row before storing the new one. The tapped row's
     * tag must be a ToolsListAdapter.ViewHolder, or the cast throws.
     */
    private fun updateSelectionState(view: View) {
        ToolListUtils.resetToolViewHolder(requireActivity(), adapter?.selectedHolder)

        adapter?.selectedHolder = view.tag as ToolsListAdapter.ViewHolder

        ToolListUtils.markToolRowAsNew(requireActivity(), view)
    }

    /**
     * Two text views share the empty state: emptyMessage for the finished-polls filter, and the
     * generic emptyToolsListMessage for every other case. Only one of them is left visible.
     */
    private fun updateEmptyMessage(empty: Boolean) {
        // Finished polls use the filter message instead of the generic "none" text
        if(toolCategory == VoteKind.poll && showFinished){
            emptyMessage?.visibility = if(empty) View.VISIBLE else View.GONE
            emptyMessage?.text = getString(R.string.POLL_VOTED)
            view?.findViewById<TextView>(ViewIds.emptyToolsListMessage)?.visibility = View.GONE
        }else{
            emptyMessage?.visibility = View.GONE
            // view!! needs a created view. Every call here comes after the view is created and,
            // for online loads, after the isFragmentReady check.
            view!!.findViewById<TextView>(ViewIds.emptyToolsListMessage).visibility =
                if (empty) View.VISIBLE else View.GONE

            // The generic text depends on the category; an unknown category gets an empty string.
            view!!.findViewById<TextView>(ViewIds.emptyToolsListMessage).text = when (toolCategory) {
                VoteKind.announcement ->
                    getString(R.string.ANNOUNCEMENT_NONE)

                VoteKind.poll ->
                    getString(R.string.POLL_NONE)

                VoteKind.survey ->
                    getString(R.string.SURVEY_NONE)

                else -> ""
            }
        }
    }

    private fun showAnnouncementDetails(news: AnnouncementNode?) {
        if (news == null) {
            return
        }

        detailsView?.setCurrentNode(news)

    }

    /**
     * Runs the loader for the current category, then sets the controls. For a poll the add button,
     * switch and label show; for a survey the add button hides and the switch and label stay
     * hidden. Called from onViewCreated, from onResume after a pause and from the switch listener.
     */
    private fun refreshVisibility() {
        if (toolCategory == null) return

        when (toolCategory) {
            VoteKind.announcement -> loadAnnouncements()
            VoteKind.poll -> loadPolls(showFinished)
            VoteKind.survey -> loadSurveys()
            else -> {}
        }

        val isSurvey = toolCategory == VoteKind.survey
        val isPoll = toolCategory == VoteKind.poll

        ViewUtils.setVisibleOrGone(addToolImage, !isSurvey)
        ViewUtils.setVisibleOrGone(showFinishedSwitch, isPoll)
        ViewUtils.setVisibleOrGone(showFinishedText, isPoll)
    }

    private fun showSurveyDetails(survey: SurveyNode?) {
        if (survey != null) {
            detailsView?.setCurrentNode(survey)
        }
    }

    private fun showPollDetails(poll: VoteNode) {
        // Polls call setCurrentNode twice, while announcements and surveys call it only
        // once.
        detailsView?.setCurrentNode(poll)
        detailsView?.setCurrentNode(poll)
    }

    /**
     * A null application object takes the offline branch, like offline mode. Online results arrive
     * later on the main thread, while offline results are shown before this method returns.
     */
    private fun loadAnnouncements() {
        val hostActivity = requireActivity()
        val app = LBApplication.getApplication(hostActivity)

        if (app != null && app.isOnlineMode) {
            object : AsyncTask<Void?, Void?, ArrayList<AnnouncementNode>>() {
                override fun onPreExecute() {
                    super.onPreExecute()

                    // Skips only the spinner when the fragment is not ready; the background fetch
                    // still runs and onPostExecute checks again.
                    if (!ViewUtils.isFragmentReady(this@ToolsDetailsFragment)) {
                        return
                    }

                    ViewUtils.setViewVisibility(progressBar, View.VISIBLE)
                }

                /**
                 * Uses the activity captured when the load started; with no group model the fetch
                 * is made with an empty group id.
                 */
                override fun doInBackground(vararg params: Void?): ArrayList<AnnouncementNode> {
                    val groupId =
                        LBApplication.getApplication(hostActivity)?.groupModel?.nid ?: ""
                    return SurveyWebService.instance
                        .fetchAnnouncements(hostActivity, groupId, false)
                }

                override fun onPostExecute(announcementArrayList: ArrayList<AnnouncementNode>) {
                    // The fragment may have been detached while fetching, so the result is dropped
                    // instead of touching views.
                    if (!ViewUtils.isFragmentReady(this@ToolsDetailsFragment)) {
                        return
                    }

                    val news2 = setAnnouncementAdapter(announcementArrayList)
                    updateEmptyMessage(announcementArrayList.isEmpty())

                    if (news2 != null) {
                        showAnnouncementDetails(news2)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // Offline path: reads stored tools for the group and category through the lazily built
            // ToolsManager on the calling thread.
            val toolsList = toolsManager.getToolsOfCategory(
                LBApplication.getApplication(requireContext())?.groupModel?.nid,
                VoteKind.announcement
            )

            val announcementNodes = AnnouncementNode.createList(requireActivity(), toolsList)
            val news1 = setAnnouncementAdapter(announcementNodes)
            updateEmptyMessage(announcementNodes.isEmpty())

            if (news1 != null) {
                showAnnouncementDetails(news1)
            }

            return
        }
    }

    /**
     * Same online and offline flow as loadAnnouncements, with SurveyNode lists and the survey
     * adapter.
     */
    private fun loadSurveys() {
        val hostActivity = requireActivity()
        val app = LBApplication.getApplication(hostActivity)

        if (app != null && app.isOnlineMode) {
            object : AsyncTask<Void?, Void?, ArrayList<SurveyNode>>() {
                override fun onPreExecute() {
                    super.onPreExecute()

                    if (!ViewUtils.isFragmentReady(this@ToolsDetailsFragment)) {
                        return
                    }

                    ViewUtils.setViewVisibility(progressBar, View.VISIBLE)
                }

                override fun doInBackground(vararg params: Void?): ArrayList<SurveyNode> {
                    val groupId = LBApplication.getApplication(hostActivity)
                        ?.groupModel?.nid ?: ""

                    return SurveyWebService.instance
                        .fetchSurveys(hostActivity, groupId, false)
                }

                override fun onPostExecute(surveyWebServiceResponse: ArrayList<SurveyNode>) {
                    if (!ViewUtils.isFragmentReady(this@ToolsDetailsFragment)) {
                        return
                    }

                    val survey3 = setSurveyAdapter(surveyWebServiceResponse)
                    updateEmptyMessage(surveyWebServiceResponse.isEmpty())

                    if (survey3 != null) {
                        showSurveyDetails(survey3)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            val toolsList = toolsManager.getToolsOfCategory(
                LBApplication.getApplication(requireActivity())?.groupModel
                    ?.nid, VoteKind.survey)

            val surveyNodes = SurveyNode.wrapNodes(toolsList)
            val survey1 = setSurveyAdapter(surveyNodes)
            updateEmptyMessage(surveyNodes.isEmpty())

            if (survey1 != null) {
                showSurveyDetails(survey1)
            }
            return
        }
    }

    private fun loadPolls(showFinishedOnly: Boolean) {
        val hostActivity = requireActivity()
        // Incremented before the mode check, so an offline load also makes any pending online
        // result stale. Example: toggling the switch twice starts loads 1 and 2; if load 1 returns
        // last, the counter is 2 and its result is dropped.
        val generation = ++pollLoadGeneration
        val app = LBApplication.getApplication(hostActivity)

        if (app != null && app.isOnlineMode) {
            object : AsyncTask<Void?, Void?, ArrayList<VoteNode>>() {
                override fun onPreExecute() {
                    super.onPreExecute()

                    if (!ViewUtils.isFragmentReady(this@ToolsDetailsFragment)) {
                        return
                    }

                    ViewUtils.setViewVisibility(progressBar, View.VISIBLE)
                }

                override fun doInBackground(vararg params: Void?): ArrayList<VoteNode> {
                    val groupId = LBApplication.getApplication(hostActivity)
                        ?.groupModel?.nid ?: ""

                    // showFinishedOnly is captured when the load starts, so later switch changes
                    // do not alter this request.
                    return SurveyWebService.instance.fetchPolls(
                        hostActivity,
                        groupId,
                        false,
                        showFinishedOnly
                    )
                }

                override fun onPostExecute(response: ArrayList<VoteNode>) {
                    if (!ViewUtils.isFragmentReady(this@ToolsDetailsFragment)) {
                        return
                    }
                    // Runs after the readiness check; stale results are dropped without hiding the
                    // spinner, since the newer load will do that.
                    if (generation != pollLoadGeneration) {
                        return
                    }

                    val poll2 = setPollAdapter(response)
                    updateEmptyMessage(response.isEmpty())

                    if (poll2 != null) {
                        showPollDetails(poll2)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            val toolsList = toolsManager.getToolsOfCategory(
                LBApplication.getApplication(requireActivity())?.groupModel?.nid,
                VoteKind.poll
            )

            // Unlike SurveyNode.wrapNodes, wrapping polls needs the activity.
            val voteNodes = VoteNode.wrapNodes(requireActivity(), toolsList)
            val poll1 = setPollAdapter(voteNodes)
            updateEmptyMessage(voteNodes.isEmpty())

            if (poll1 != null) {
                showPollDetails(poll1)
            }
            return
        }
    }

    /**
     * Same order as selectAnnouncement: row click on the adapter, then selection state, then the
     * details pane.
     */
    private fun selectSurvey(view: View, position: Int) {
        var adapter = surveyList!!.adapter
        adapter = adapter as ToolsListAdapter
        adapter.onRowClick(view, position)

        updateSelectionState(view)

        val item = surveyList?.adapter?.getItem(position) as SurveyNode
        detailsView?.setCurrentNode(item)

    }

    /**
     * Mirrors setAnnouncementAdapter: hides spinners, shows the details container only when there
     * are surveys, uses a pending clicked tool once or else the first survey, and installs an
     * empty adapter when there is none.
     */
    private fun setSurveyAdapter(surveyArrayList: ArrayList<SurveyNode>): SurveyNode? {
        ViewUtils.setViewVisibility(progressBar, View.GONE)
        ViewUtils.setViewVisibility(
            detailsView?.tools_details_right_progress_bar, View.GONE
        )

        val hasData = ViewUtils.isNotEmpty(surveyArrayList)
        ViewUtils.setVisibleOrGone(
            detailsView?.whole_tool_details_container_linear_layout, hasData
        )

        detailsView?.setNodeActionsVisible(!(hasData), "survey")

        if (hasData) {
            var surveyNode: SurveyNode?

            if (tabs != null && tabs!!.clickedTools != null) {
                val surveyId = tabs?.clickedTools?.nid ?: ""

                tabs?.clickedTools = null

                surveyNode = SurveyNode.findByNid(surveyArrayList, surveyId)
            } else {
                surveyNode = surveyArrayList[0]
            }

            adapter = ToolsListAdapter(
                requireActivity(), surveyArrayList, false, surveyNode,
                panelView as CustomSlidingPanel
            )

            surveyList?.adapter = adapter
            return surveyNode

        } else {
            adapter = ToolsListAdapter(
                requireActivity(), ArrayList<VoteNode?>(), false, null,
                panelView as CustomSlidingPanel
            )

            surveyList?.adapter = adapter
            return null
        }
    }

    /**
     * Fetches the poll before moving the selection, then sets it on the details view twice,
     * matching showPollDetails.
     */
    private fun selectPoll(view: View, position: Int) {
        val adapter = pollList?.adapter as ToolsListAdapter
        adapter.onRowClick(view, position)

        val poll = pollList?.adapter?.getItem(position) as VoteNode

        updateSelectionState(view)
        detailsView?.setCurrentNode(poll)
        detailsView?.setCurrentNode(poll)
    }

    /**
     * Like the other set*Adapter methods, except that it toggles the details view's node scroll
     * view rather than its whole container.
     */
    private fun setPollAdapter(voteArrayList: ArrayList<VoteNode>): VoteNode? {
        ViewUtils.setViewVisibility(progressBar, View.GONE)
        ViewUtils.setViewVisibility(
            detailsView?.tools_details_right_progress_bar, View.GONE
        )

        val hasData = ViewUtils.isNotEmpty(voteArrayList)
        ViewUtils.setVisibleOrGone(
            detailsView?.node_container_scroll_view, hasData
        )

        detailsView?.setNodeActionsVisible(!(hasData), "poll")

        if (hasData) {
            var voteNode: VoteNode?

            if (tabs != null && tabs!!.clickedTools != null) {
                val voteId = tabs?.clickedTools?.nid ?: ""

                tabs?.clickedTools = null

                voteNode = VoteNode.findByNid(voteArrayList, voteId)
            } else {
                voteNode = voteArrayList[0]
            }

            adapter = ToolsListAdapter(
                requireActivity(), voteArrayList, false, voteNode,
                panelView as CustomSlidingPanel
            )
            pollList?.adapter = adapter
            return voteNode
        } else {
            adapter = ToolsListAdapter(
                requireActivity(), ArrayList<VoteNode?>(), false, null,
                panelView as CustomSlidingPanel
            )
            pollList?.adapter = adapter
            return null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host must be LB_Activity_Tabs or this cast throws; the category comes from its
        // getCalendarData.
        tabs = requireActivity() as LB_Activity_Tabs
        this.toolCategory = tabs?.getCalendarData()

        val layout = inflater.inflate(R.layout.tools_details_layout, container, false)

        val textView = layout.findViewById<View>(R.id.tools_type_title_text_view) as TextView
        val frameLayout = layout.findViewById<View>(R.id.fragment_tools_right_view) as FrameLayout

        // Every ToolsListAdapter built later casts this root_tool view to CustomSlidingPanel, so
        // the layout must provide one there.
        this.panelView = layout.findViewById<ViewGroup>(R.id.root_tool)

        progressBar = layout.findViewById<View>(R.id.tools_details_left_progress_bar) as ProgressBar

        addToolImage = layout.findViewById<View>(R.id.add_tool_image_view) as ImageView
        showFinishedSwitch = layout.findViewById<View>(R.id.show_finished_vote_switch) as SwitchCompat

        emptyMessage = layout.findViewById<View>(R.id.empty_tools_list_filter_message) as TextView
        showFinishedText = layout.findViewById<View>(R.id.show_finished_vote_text) as TextView
        addToolImage = layout.findViewById<View>(R.id.add_tool_image_view) as ImageView
        addToolImage!!.setOnClickListener(addClickListener)

        // Copies the switch's state and then unchecks it. The change listener is attached only
        // after this, so the reset does not trigger a reload.
        showFinished = showFinishedSwitch?.isChecked ?: false
        showFinishedSwitch?.isChecked = false

        showFinishedSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            showFinished = isChecked
            refreshVisibility()
        }

        // Creating tools needs the web view, so the add button is enabled only while the app is
        // online.
        ViewUtils.setEnabledWithAlpha(
            addToolImage,
            LBApplication.getApplication(requireActivity())?.isOnlineMode == true
        )

        if (this.toolCategory != null) {
            this.detailsView = ToolDetailsView(requireActivity())

            // On tablets the details view fills its frame; otherwise it keeps the defaults it was
            // created with.
            if (ViewUtils.isTabletContext(requireActivity())) {
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                detailsView!!.layoutParams = params
            }

            frameLayout.addView(detailsView)
            // One list view serves all categories; only the field for the current category gets
            // it, and the other two stay null.
            val listView1 = layout.findViewById<View>(R.id.tools_details_list_view) as ListView

            when (this.toolCategory) {
                VoteKind.announcement -> {
                    // The tag becomes the type segment of the create URL in openCreateTool.
                    addToolImage!!.tag = "announcement"

                    ViewUtils.setTextSafe(
                        textView,
                        resources.getString(R.string.ANNOUNCEMENTS)
                    )
                    this.announcementList = listView1
                    listView1.onItemClickListener = announcementClickListener
                }

                VoteKind.poll -> {
                    addToolImage!!.tag = "poll"

                    ViewUtils.setTextSafe(
                        textView,
                        resources.getString(R.string.POLLS)
                    )
                    this.pollList = listView1
                    listView1.onItemClickListener = pollClickListener
                }

                VoteKind.survey -> {
                    addToolImage!!.tag = "survey"

                    ViewUtils.setTextSafe(
                        textView,
                        resources.getString(R.string.SURVEYS)
                    )
                    this.surveyList = listView1
                    this.surveyList?.onItemClickListener =
                        this.surveyClickListener
                }

                else -> {}
            }
        }
        return layout
    }

    /**
     * Null before onCreateView has run.
     */
    fun getAddToolImage(): ImageView? {
        return addToolImage
    }

    /**
     * Null when no category was given, since the details view is only created for a known
     * category.
     */
    fun getDetailsView(): ToolDetailsView? {
        return this.detailsView
    }

    // Created lazily on first use
    private val toolsManager: ToolsManager
        get() {
            // Needs an attached fragment because of requireContext; the same instance is reused
            // afterwards.
            if (cachedToolsManager == null) cachedToolsManager = ToolsManager(requireContext())

            return cachedToolsManager!!
        }

    override fun onPause() {
        super.onPause()

        this.reloadOnResume = true
    }

    override fun onResume() {
        super.onResume()

        // The sliding panel is collapsed on every resume, whether or not the list reloads.
        collapsePanel()

        if (this.reloadOnResume) {
            this.refreshVisibility()
            this.reloadOnResume = false
        }
    }

    /**
     * onViewCreated runs before the first onResume, so clearing the flag here makes the first load
     * happen once, from this method.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.reloadOnResume = false
        this.refreshVisibility()
    }
}
