/*
 * Builds a group home tab that shows a mission card, a member stack, KPIs, a logo, a mini calendar
 * and a paged list of latest activities, with the host activity pushing data in through the public
 * show and set methods. onCreateView inflates the layout and caches its child views in nullable
 * fields, unless the tabs activity already holds a view, which is returned instead; onViewCreated
 * then creates the activity list and dialog controller and fills the calendar.
 * showLatestActivities either replaces the whole list or appends a page, depending on the
 * requested offset. ActivitiesScrollListener asks the tabs activity for the next page when the
 * last row becomes visible, using the lastLoadedActivityId and isLoadingMore fields through
 * companion helpers to avoid repeat requests. Row clicks mark an activity read and route it to the
 * full viewer, the meeting fragment or a tool tab.
 */
package app.pdf.viewer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alsavio.R
import com.alsavio.Calendar.CustomCalendarView
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.ClickableLinkTextView
import com.alsavio.LB_Custom_Views.StatusBar
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.ViewerState

import app.adapters.KpiAdapter
import app.adapters.LatestActivitiesAdapter
import app.dialog.MissionDialog
import app.meeting.ActivityItem
import app.meeting.KpiItem
import app.meeting.Mission
import app.meeting.UserProfile
import app.node.ToolReference
import app.resources.ViewIds
import app.util.MeetingJsonParser
import app.util.MeetingViewUtils
import app.util.ViewHelper
import app.util.ViewUtils
import app.util.ViewerUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Implements LatestActivitiesAdapter.ActivityClickListener so that each adapter built in
 * showLatestActivities reports row clicks back to this fragment.
 */
class HomeTabFragment : Fragment(),
    LatestActivitiesAdapter.ActivityClickListener {
    /**
     * View fields are filled in onCreateView through as? casts, so a missing view or one of
     * another type leaves null, and later code reaches them with ?. or ViewUtils helpers.
     */
    private var missionTextView: ClickableLinkTextView? = null
    private var missionTitleTextView: TextView? = null
    private var memberCountView: TextView? = null
    private var membersPicturesLayout: FrameLayout? = null
    private var calendarMonthView: TextView? = null
    private var latestActivitiesList: RecyclerView? = null
    private var logoImageView: ImageView? = null
    private var logoProgressBar: ProgressBar? = null
    private var missionDialogController: MissionDialog? = null
    private var membersProgressBar: ProgressBar? = null
    private var latestActivitiesLayout: LinearLayout? = null
    private var noLatestActivitiesText: TextView? = null
    private var newLatestActivitiesProgressBar: ProgressBar? = null
    /**
     * Holds the same ArrayList instance that is given to the adapter and to the scroll listener on
     * a fresh load, so addAll on it during a page load also grows the listener's list.
     */
    private var latestActivities: ArrayList<ActivityItem>? = null
    /**
     * Set true by the scroll listener before it requests a page, and reset to false when
     * showLatestActivities receives a page with a positive offset.
     */
    private var isLoadingMore: Boolean = false
    /**
     * nodeId of the last activity for which a next page was requested; reset to 0 on each fresh
     * list so paging can start again.
     */
    private var lastLoadedActivityId: Int = 0
    private var firstLoadProgressBar: ProgressBar? = null
    private var statusBar: StatusBar? = null
    private var membersLinearLayout: LinearLayout? = null
    private var membersRelativeLayout: RelativeLayout? = null
    /**
     * Typed as ViewGroup because onCreateView stores either a ScrollView or a HorizontalScrollView
     * here.
     */
    private var calendarContainer: ViewGroup? = null
    /**
     * Set only after the calendar layout was added, so addMiniCalendar adds it at most once per
     * fragment instance.
     */
    private var miniCalendarAdded = false

    private var missionLinearLayout: LinearLayout? = null
    private var kpiLinearLayout: LinearLayout? = null
    private var kpiRecyclerView: RecyclerView? = null
    private var kpiAdapter: KpiAdapter? = null


    /**
     * A single listener instance, attached to membersRelativeLayout in onCreateView, that forwards
     * to the companion onMembersClicked.
     */
    private val membersClickListener =
        View.OnClickListener { view -> onMembersClicked(this, view) }


    /**
     * Runs after onCreateView, so the calendar helpers below see the fields it looked up; when the
     * reused view was returned, those fields keep whatever they held before.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh empty list and dialog controller are created on each view creation, before any
        // data is pushed in.
        latestActivities = ArrayList()
        missionDialogController = MissionDialog()

        setCalendarMonthTitle()
        addMiniCalendar()
    }

    /**
     * Adds a mini calendar in the calendar container
     */
    private fun addMiniCalendar() {
        //Only add if it has not already been added
        if (!miniCalendarAdded) {
            try {
                // The inflater comes from the activity's system service and is used only for the
                // calendar layout.
                val inflater =
                    requireActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    ) as LayoutInflater

                // attachToRoot is false so the layout gets the container's layout params without
                // being added yet; addView below adds it once.
                val miniCalendarLayout = inflater.inflate(
                    R.layout.mini_calendar_layout,
                    calendarContainer,
                    false
                )

                val miniCalendarView: CustomCalendarView = miniCalendarLayout.findViewById(
                    R.id.mini_calendar_view
                )

                // The calendar view is initialised before it is placed in the container.
                miniCalendarView.initCalendar()

                calendarContainer?.addView(miniCalendarLayout)
                // The flag is set only after the add succeeded; an exception skips it, so a later
                // call would try again.
                miniCalendarAdded = true
            } catch (e: Exception) {
                // Exceptions are logged through ViewUtils instead of being thrown, so a calendar
                // failure does not stop the rest of the tab from loading.
                ViewUtils.logException(e)
            }
        }
    }

    /**
     * Shows the row as read: normal typeface for the title and hidden dot
     * @param rowLayout The layout to adjust
     * @param hasMarker Whether the given activity is unread
     */
    private fun clearDocumentationBadge(rowLayout: View?, hasMarker: Boolean) {
        // An already read row keeps its current styling and is not looked up.
        if (!hasMarker) return
        // The row must be non-null here, because the !! throws on null once the row counts as
        // unread.
        val titleTextView =
            rowLayout!!.findViewById<View>(R.id.documentation_title_text_view) as TextView
        val dotView = rowLayout.findViewById<View>(R.id.dot_view)

        titleTextView.setTypeface(null, Typeface.NORMAL)
        ViewUtils.setViewVisibility(dotView, View.INVISIBLE)
    }

    /**
     * Adapter callback for a tapped row; it only delegates to onLatestActivityClicked.
     */
    override fun onActivityClick(
        latestActivitiesRecyclerView: LatestActivitiesAdapter,
        itemView: View,
        latestActivity: ActivityItem
    ) {
        onLatestActivityClicked(latestActivitiesRecyclerView, itemView, latestActivity)
    }

    private fun onLatestActivityClicked(
        latestActivitiesRecyclerView: LatestActivitiesAdapter,
        itemView: View,
        latestActivity: ActivityItem
    ) {
        // Each click is recorded as a LogEvent through the application object; when the fragment
        // is detached, application is null and nothing is logged.
        val application = activity?.let { LBApplication.getApplication(it) }
        application?.addLog(
            LogEvent(HomeTabFragment::class.java.name + " lastActivitiesListViewOnItemClickListenerMethod")
        )

        // The tapped row view is restyled directly, so the read look appears without waiting for
        // the adapter to rebind.
        clearDocumentationBadge(itemView, latestActivity.isUnread())

        latestActivity.markAsRead()

        // For new items the adapter is also told its data changed, so every bound row is redrawn.
        if (latestActivity.isNew) {
            latestActivity.markAsRead()
            latestActivitiesRecyclerView.notifyDataSetChanged()
        }

        // Documents open in the full viewer and meetings refresh the meeting fragment by nodeId.
        // Any other type is treated as a tool type. Outside LB_Activity_Tabs, document and meeting
        // clicks do nothing.
        when (latestActivity.type) {
            "meeting_document", "document" -> {
                if (activity is LB_Activity_Tabs) {
                    ViewerUtils.openFullViewer(
                        activity as LB_Activity_Tabs,
                        latestActivity.file
                    )
                }
            }

            "meeting" -> {
                if (activity is LB_Activity_Tabs) {
                    MeetingViewUtils.refreshMeetingFragment(
                        activity as LB_Activity_Tabs,
                        latestActivity.nodeId.toString()
                    )
                }
            }

            else -> openActivityTab(latestActivity)
        }
    }


    /**
     * Builds a ToolReference from the activity's nodeId as a string and its type, then asks the
     * tabs activity to select that tool and attach the tool details fragment, in that order;
     * outside LB_Activity_Tabs nothing happens.
     */
    private fun openActivityTab(latestActivity: ActivityItem) {
        val toolType = latestActivity.type

        val tool = ToolReference(latestActivity.nodeId.toString(), toolType)

        if (activity is LB_Activity_Tabs) {
            (activity as LB_Activity_Tabs).onToolClicked(tool)
            (activity as LB_Activity_Tabs).attachToolsDetailsFragment()
        }
    }


    /**
     * Sets the month title of the mini calendar
     */
    private fun setCalendarMonthTitle() {
        // Returns without work when the month view was not found or not looked up.
        if (calendarMonthView == null) return

        // "MMMM yyyy" gives the full month name in the default locale followed by the four digit
        // year.
        val sdf = SimpleDateFormat("MMMM yyyy")
        val monthYearStr = sdf.format(Date())

        // String with first letter in upper case
        val monthYearWithFirstLetterInUpperCase =
            monthYearStr[0].uppercaseChar().toString() + monthYearStr.substring(1)

        calendarMonthView?.text = monthYearWithFirstLetterInUpperCase

        // The primary color is fetched through getColorSafe using the current activity, which may
        // be null.
        calendarMonthView?.setTextColor(
            ViewUtils.getColorSafe(
                activity,
                R.color.lbPrimaryColor
            )
        )
    }

    /**
     * Shows or hides the placeholder and picks its text: the standard no activities message,
     * unless ViewUtils.isOfflineOrTrue returns false for the group's canSync value, in which case
     * the sync forbidden explanation is used. The text is set even when the placeholder is hidden.
     */
    private fun updateNoActivitiesPlaceholder(isVisible: Boolean) {
        ViewUtils.setVisibleOrGone(noLatestActivitiesText, isVisible)

        val application = activity?.let { LBApplication.getApplication(it) }
        val canSync = application?.groupModel?.canSync

        var messageToShow = R.string.NO_LATEST_ACTIVITIES_PLACEHOLDER
        if (!ViewUtils.isOfflineOrTrue(activity, canSync)) {
            messageToShow = R.string.SYNC_FORBIDDEN_EXPLAIN
        }
        ViewUtils.setTextSafe(
            noLatestActivitiesText,
            getString(messageToShow)
        )
    }

    /**
     * A positive requestedOffset appends a page to the current list and adapter; zero or null
     * replaces the list, adapter and scroll listener. The placeholder appears only for an empty
     * list with offset exactly 0: for example, offset 0 with no items shows it, while null with no
     * items keeps it hidden.
     */
    fun showLatestActivities(
        new_design_latest_activities: ArrayList<ActivityItem>,
        requestedOffset: Int?,
        offset: Int?
    ) {
        // Nested scrolling is switched on for the enclosing scroll view before the list check, so
        // it happens even when the list is missing.
        val v = view?.findViewById<View>(ViewIds.nestedScrollView)

        if (v is NestedScrollView) {
            v.isNestedScrollingEnabled = true
        }

        if (latestActivitiesList == null) return

        // Page path: isLoadingMore is cleared so the scroll listener may request the next page,
        // and the adapter cast expects an earlier fresh load to have installed a
        // LatestActivitiesAdapter.
        if ((requestedOffset != null) && (requestedOffset > 0)) {
            updateNoActivitiesPlaceholder(false)
            isLoadingMore = false
            latestActivities?.addAll(new_design_latest_activities)
            (latestActivitiesList?.adapter as LatestActivitiesAdapter).addActivities(new_design_latest_activities)
            return
        }
        // True only when an offset of exactly 0 was requested.
        val newActivities = requestedOffset != null && requestedOffset == 0
        updateNoActivitiesPlaceholder(new_design_latest_activities.isEmpty() && newActivities)


        latestActivities = new_design_latest_activities
        // Resetting to 0 lets the new list's last row trigger a page request even if its nodeId
        // matches the previous list's last row.
        lastLoadedActivityId = 0
        val latestActivitiesRecyclerViewAdapter =
            LatestActivitiesAdapter(requireActivity(), new_design_latest_activities, this)
        latestActivitiesList?.adapter = latestActivitiesRecyclerViewAdapter
        // Old listeners are removed so at most one paging listener is attached to the list.
        latestActivitiesList?.clearOnScrollListeners()
        // size - 1 > 0 needs at least two items: with 20 items a listener is attached, while with
        // 0 or 1 item none is attached and scrolling loads nothing more.
        if (new_design_latest_activities.size - 1 > 0) {
            val activitiesScrollListener =
                ActivitiesScrollListener(new_design_latest_activities, this, requestedOffset)
            latestActivitiesList?.addOnScrollListener(activitiesScrollListener)
        }
    }


    /**
     * Shows the spinner while loading, the members layout otherwise
     * @param loading Boolean whether we should show or not the "loading" spinner
     */
    fun showMembersLoading(loading: Boolean) {
        // The spinner and the members layout are shown exclusively: loading true hides the layout,
        // false hides the spinner.
        ViewUtils.setVisibleOrGone(membersProgressBar, loading)
        ViewUtils.setVisibleOrGone(membersRelativeLayout, !loading)
    }

    /**
     * Class containing a scroll listener which will load more activities if we detect that the
     * user is at the bottom of the activity list
     */
    class ActivitiesScrollListener internal constructor(
        private val activities: ArrayList<ActivityItem>,
        private val fragment: HomeTabFragment,
        private val offset: Int?
    ) :
        RecyclerView.OnScrollListener() {
        /**
         * Runs on scroll state changes, not on every scrolled pixel, so the bottom check happens
         * when scrolling starts or settles.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The list is expected to use a LinearLayoutManager; any other manager makes this cast
            // throw.
            val layoutManager: LinearLayoutManager =
                recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItem =
                layoutManager.findLastVisibleItemPosition()
            val totalItemCount = layoutManager.itemCount
            // The list is never empty here, because the listener is only attached to lists of two
            // or more items, and it grows as pages are appended.
            val lastLoadedActivity: ActivityItem = activities[activities.size - 1]
            val lastId: Int = lastLoadedActivity.nodeId

            // True when the final adapter position is visible: with 20 items, position 19 must be
            // on screen.
            if (lastVisibleItem == totalItemCount - 1 && totalItemCount != 0) {
                // Check if more activities were already requested after this activity
                if (lastId == getLastLoadedActivityId(fragment)) return


                // The id is recorded before the loading check, so it is stored even when the check
                // below blocks the request.
                setLastLoadedActivityId(fragment, lastId)

                // Check to see if we are already loading more activities
                if (!isLoadingMore(fragment)) {
                    setLoadingMore(fragment, true)

                    // The request passes the group nid parsed as an integer, "0" when unknown, the
                    // last nodeId, the captured offset plus one (0 becomes 1) and the page
                    // progress bar; offset must be non-null here or !! throws.
                    if (fragment.activity is LB_Activity_Tabs) {
                        val application = fragment.activity?.let { LBApplication.getApplication(it) }
                        val groupModel = application?.groupModel
                        val group = groupModel?.nid
                        (fragment.activity as LB_Activity_Tabs).loadGroupMembers(
                            Integer.valueOf(group ?: "0"), lastId, offset!! + 1,
                            getNewLatestActivitiesProgressBar(fragment), true
                        )
                    }
                }
            }
        }
    }

    /**
     * The KPI section is hidden first, so missing views or an empty list leave it hidden;
     * otherwise a new horizontal layout manager and adapter are set on each call.
     */
    fun showKpis(groupKPI: ArrayList<KpiItem>) {
        kpiLinearLayout?.visibility = View.GONE
        if (kpiRecyclerView == null || kpiLinearLayout == null) return
        if (groupKPI.size == 0) {
            return
        }

        kpiLinearLayout?.visibility = View.VISIBLE

        kpiRecyclerView?.layoutManager =
            LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        kpiAdapter = KpiAdapter(
            requireContext(),
            groupKPI
        )

        kpiRecyclerView?.adapter = kpiAdapter
    }

    /**
     * Sets the logo bitmap given into the ImageView
     * @param receivedLogoBitmap Bitmap
     */
    fun setLogo(receivedLogoBitmap: Bitmap?) {
        // The logo view is made visible on every call; a null bitmap falls back to the
        // default_logo drawable.
        ViewUtils.setViewVisibility(
            logoImageView,
            View.VISIBLE
        )

        if (receivedLogoBitmap != null) {
            ViewUtils.setImageBitmapSafe(
                logoImageView,
                receivedLogoBitmap
            )
        } else {
            ViewUtils.setImageDrawableSafe(
                logoImageView, ViewUtils.getDrawableCompat(
                    context,
                    R.drawable.default_logo
                )
            )
        }
    }


    fun showMembers(userArrayList: ArrayList<UserProfile?>) {
        // Returns when detached, since resources and requireActivity below need an attached
        // fragment.
        if (activity == null || !isAdded) return

        if (ViewUtils.isNotEmpty(userArrayList)) {
            ViewUtils.setViewVisibility(
                membersLinearLayout,
                View.VISIBLE
            )

            // The title joins the count and the localised label, so 3 users give "3 " followed by
            // the MEMBERS string.
            val memberCountTitle = userArrayList.size
                .toString() + " " + resources.getString(R.string.MEMBERS)
            ViewUtils.setTextSafe(
                memberCountView,
                memberCountTitle
            )

            // The list is cast to non-null UserProfile elements, and the image size in pixels is
            // truncated toward zero by toInt().
            ViewHelper.showMemberStack(
                requireActivity(),
                membersPicturesLayout,
                userArrayList as ArrayList<UserProfile>,
                resources.getDimension(R.dimen.member_rounded_image_view_dim).toInt(),
                null,
                true
            )
        } else {
            // An empty or null member list hides the whole members section.
            ViewUtils.setViewVisibility(
                membersLinearLayout,
                View.GONE
            )
        }
    }

    /**
     * When the tabs activity already holds a dividerView, that view is returned and none of the
     * lookups, listeners or status bar attachment below run in this call.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the view kept by the tabs activity
        if ((activity is LB_Activity_Tabs) && (activity as LB_Activity_Tabs).dividerView != null) {
            return ((activity as LB_Activity_Tabs).dividerView)
        }

        val fragmentLayout = inflater.inflate(
            R.layout.new_design_home_tab_layout,
            container, false
        )

        missionTextView = fragmentLayout.findViewById<View>(
            R.id.mission_text_view
        ) as? ClickableLinkTextView


        missionTitleTextView =
            fragmentLayout.findViewById<View>(
                R.id.mission_title_text_view
            ) as? TextView

        memberCountView =
            fragmentLayout.findViewById<View>(
                R.id.member_number_text_view
            ) as? TextView


        membersPicturesLayout = fragmentLayout.findViewById<View>(
            R.id.members_pictures_frame_layout
        ) as? FrameLayout

        calendarMonthView =
            fragmentLayout.findViewById<View>(
                R.id.calendar_month_text_view
            ) as? TextView

        latestActivitiesList =
            fragmentLayout.findViewById<View>(R.id.latest_activities_list_view) as? RecyclerView

        logoImageView =
            fragmentLayout.findViewById<View>(R.id.logo_image_view) as? ImageView

        logoProgressBar =
            fragmentLayout.findViewById<View>(R.id.logo_progress_bar) as? ProgressBar

        missionLinearLayout =
            fragmentLayout.findViewById<View>(R.id.mission_linear_layout) as? LinearLayout

        kpiLinearLayout =
            fragmentLayout.findViewById<View>(R.id.kpiLinearLayout) as? LinearLayout

        kpiRecyclerView =
            fragmentLayout.findViewById<View>(R.id.kpiRecyclerView) as? RecyclerView

        latestActivitiesLayout =
            fragmentLayout.findViewById<View>(R.id.latest_activities_linear_layout) as? LinearLayout

        noLatestActivitiesText =
            fragmentLayout.findViewById<View>(
                R.id.no_latest_activities_placeholder_text_view
            ) as? TextView

        newLatestActivitiesProgressBar =
            fragmentLayout.findViewById<View>(R.id.new_latest_activities_progress_bar) as? ProgressBar

        // Tablets scroll the calendar vertically, phones horizontally
        if (ViewUtils.isTabletFragmentActivity(requireActivity())) {
            calendarContainer =
                fragmentLayout.findViewById<View>(R.id.calendarContainerScrollView) as? ScrollView
        } else {
            calendarContainer =
                fragmentLayout.findViewById<View>(R.id.calendarContainerScrollView) as? HorizontalScrollView
        }

        firstLoadProgressBar =
            fragmentLayout.findViewById<View>(R.id.first_load_new_latest_activities_progress_bar) as? ProgressBar


        membersProgressBar =
            fragmentLayout.findViewById<View>(R.id.members_progress_bar) as? ProgressBar

        membersRelativeLayout =
            fragmentLayout.findViewById<View>(R.id.member_relative_layout) as? RelativeLayout

        membersLinearLayout =
            fragmentLayout.findViewById<View>(R.id.members_linear_layout) as? LinearLayout

        membersRelativeLayout?.setOnClickListener(membersClickListener)

        // Mission taps go to the companion onMissionClicked, which opens the dialog at most once
        // while it is showing.
        missionLinearLayout?.setOnClickListener { v -> onMissionClicked(this, v) }

        // The freshly inflated layout is handed to the tabs activity.
        if (activity is LB_Activity_Tabs) (activity as LB_Activity_Tabs).setNew_design_home_inflated_layout(
            fragmentLayout
        )


        statusBar = fragmentLayout.findViewById<View>(R.id.statusBar) as? StatusBar
        // The status bar is attached to the shared ViewerState instance each time a new layout is
        // inflated.
        ViewerState.instance.attachStatusBar(statusBar)
        return fragmentLayout
    }

    /**
     * Reloads only when GlobalState.isReady is set; it is cleared before loading, so each time it
     * is set the reload runs on one resume.
     */
    override fun onResume() {
        super.onResume()
        if (activity is LB_Activity_Tabs && GlobalState.instance.isReady) {
            GlobalState.instance.isReady = false

            val tabsActivity = activity as LB_Activity_Tabs
            val application = activity?.let { LBApplication.getApplication(it) }
            val groupModel = application?.groupModel
            // A missing group model or nid falls back to "0", which Integer.valueOf parses as 0.
            val groupIdString = groupModel?.nid ?: "0"

            // Passes the stored pageIndex and position from GlobalState together with the page
            // progress bar.
            tabsActivity.loadGroupMembers(
                Integer.valueOf(groupIdString), GlobalState.instance.pageIndex,
                GlobalState.instance.position,
                newLatestActivitiesProgressBar, true
            )
        }
    }

    /**
     * Lets callers outside the fragment reach cached views; like the other getters below, it
     * returns null before onCreateView or when the lookup failed.
     */
    fun getLogoImageView(): ImageView? {
        return logoImageView
    }


    fun getLogoProgressBar(): ProgressBar? {
        return logoProgressBar
    }

    fun getFirstLoadProgressBar(): ProgressBar? {
        return firstLoadProgressBar
    }

    fun getStatusBar(): StatusBar? {
        return statusBar
    }

    /**
     * Returns null until onViewCreated has created the controller.
     */
    fun getMissionDialogController(): MissionDialog? {
        return missionDialogController
    }

    fun showMission(mission: Mission?, activity: Activity) {
        // A null mission, or one with both title and description null or empty, hides the text,
        // the title and their container.
        if ((mission == null) || (ViewUtils.isNullOrEmpty(mission.title) && ViewUtils.isNullOrEmpty(
                mission.description
            ))
        ) {
            ViewUtils.setVisibleOrGone(missionTextView, false)
            ViewUtils.setVisibleOrGone(missionTitleTextView, false)
            ViewUtils.setVisibleOrGone(missionLinearLayout, false)
            return
        }

        ViewUtils.setVisibleOrGone(missionLinearLayout, true)


        // Title and description are shown or hidden independently once at least one of them has
        // content.
        if (ViewUtils.isNullOrEmpty(mission.description)) {
            ViewUtils.setVisibleOrGone(missionTextView, false)
        } else {
            ViewUtils.setVisibleOrGone(missionTextView, true)
            // The HTML description is parsed to a Spanned and then turned into a plain String, so
            // only its text content is passed to setSpannedText.
            val missionDescriptionToDisplay: String =
                ViewUtils.htmlToSpanned(mission.description).toString()
            ViewUtils.setSpannedText(
                missionTextView,
                missionDescriptionToDisplay
            )
        }

        if (ViewUtils.isNullOrEmpty(mission.title)) {
            ViewUtils.setVisibleOrGone(missionTitleTextView, false)
        } else {
            ViewUtils.setVisibleOrGone(missionTitleTextView, true)
            // The displayed title comes from MeetingJsonParser.getTitleOrDefault with the passed
            // activity, not directly from mission.title.
            val missionTitleToDisplay: String =
                MeetingJsonParser.getTitleOrDefault(activity, mission)
            ViewUtils.setTextSafe(missionTitleTextView, missionTitleToDisplay)
        }
    }

    /**
     * Helpers take the fragment explicitly, which lets the nested ActivitiesScrollListener, which
     * is not an inner class, read and write the fragment's private paging fields.
     */
    companion object {
        /**
         * Does nothing until onViewCreated has created the controller.
         */
        private fun onMissionClicked(fragment: HomeTabFragment, v: View) {
            // Shows only while isShowing is false, and sets it true before showing, so repeated
            // taps don't open a second dialog until the flag is reset.
            if (fragment.missionDialogController != null &&
                !fragment.missionDialogController!!.isShowing
            ) {
                fragment.missionDialogController!!.isShowing = true
                fragment.missionDialogController!!.show(
                    fragment.requireActivity().getSupportFragmentManager(),
                    "missionDialogFragment"
                )
            }
        }


        /**
         * Switches to the members tab only when the host is LB_Activity_Tabs.
         */
        private fun onMembersClicked(fragment: HomeTabFragment, v: View) {
            if (fragment.activity is LB_Activity_Tabs) (fragment.activity as LB_Activity_Tabs).showMembersTab()
        }


        /**
         * Writes the paging guard that ActivitiesScrollListener compares with the last nodeId.
         */
        private fun setLastLoadedActivityId(
            fragment: HomeTabFragment,
            activityId: Int
        ) {
            fragment.lastLoadedActivityId = activityId
        }

        /**
         * Read by the scroll listener before it starts a page request.
         */
        private fun isLoadingMore(fragment: HomeTabFragment): Boolean {
            return fragment.isLoadingMore
        }

        private fun setLoadingMore(
            fragment: HomeTabFragment,
            isLoadingMoreStatus: Boolean
        ) {
            fragment.isLoadingMore = isLoadingMoreStatus
        }

        private fun getLastLoadedActivityId(fragment: HomeTabFragment): Int {
            return fragment.lastLoadedActivityId
        }


        /**
         * Gives the scroll listener the progress bar to pass along with each page request.
         */
        private fun getNewLatestActivitiesProgressBar(fragment: HomeTabFragment): ProgressBar? {
            return fragment.newLatestActivitiesProgressBar
        }
    }
}
