/*
 * Shows the tools tab's poll, announcement and survey entries. It opens the matching detail page
 * in the host tabs activity when an entry is tapped or when an interactive notification is
 * pending. onCreateView binds the tabs activity, finds the views, wires the click listeners and
 * hands the status bar to ViewerState. onViewCreated then applies the group's disabled-feature
 * list and schedules the pending-notification check, which onHiddenChanged repeats each time the
 * fragment is shown. Every detail page opens the same way: the top toolbar is updated, the
 * calendar data kind is set and the details fragment is attached.
 */
package app.pdf.viewer

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.node.ToolReference
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.StatusBar
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.R

class ToolsFragment : Fragment() {

    private var announcementLayout: RelativeLayout? = null
    private var announcementInfo: TextView? = null
    private var surveyLayout: RelativeLayout? = null
    private var surveyInfo: TextView? = null
    private var tabs: LB_Activity_Tabs? = null
    private var statusBar: StatusBar? = null
    private var progressBar: ProgressBar? = null
    private var pollLayout: RelativeLayout? = null
    private var pollInfo: TextView? = null

    /** Opens the tool page of a pending notification, if there is one */
    private fun openPendingItem() = if (DeepLinkHandler.isPendingInteractive()) {
        // Pending state is cleared before dispatch, so a notification is handled once, even when
        // its content type matches none of the branches.
        DeepLinkHandler.clearPending()
        var id: String = ""
        id += DeepLinkHandler.notificationId
        // Each branch records the notification id and its kind as the tabs' clickedTools before
        // opening the list for that kind. Any other content type opens nothing.
        when (DeepLinkHandler.contentType) {
            DeepLinkHandler.ContentType.announcement -> {
                tabs?.clickedTools = ToolReference(id, "announcement")
                showAnnouncements()
            }
            DeepLinkHandler.ContentType.poll -> {
                tabs?.clickedTools = ToolReference(id, "poll")
                showPolls()
            }
            DeepLinkHandler.ContentType.survey -> {
                tabs?.clickedTools = ToolReference(id, "survey")
                showSurveys()
            }
            else -> {}
        }
    } else { Unit }

    /**
     * The three show methods differ only in the title string and the VoteKind passed to
     * setCalendarData. All three attach the same details fragment.
     */
    private fun showAnnouncements() {
        tabs?.updateTopToolbar(true, resources.getString(R.string.ANNOUNCEMENTS), resources.getString(R.string.TOOLS))
        tabs?.setCalendarData(CountryContacts.VoteKind.announcement)
        tabs?.attachToolsDetailsFragment()
    }
    private fun showPolls() {
        tabs?.updateTopToolbar(true, resources.getString(R.string.POLLS),resources.getString(R.string.TOOLS));
        tabs?.setCalendarData(CountryContacts.VoteKind.poll)
        tabs?.attachToolsDetailsFragment()
    }

    private fun showSurveys() {
        tabs?.updateTopToolbar(true, resources.getString(R.string.SURVEYS),resources.getString(R.string.TOOLS));
        tabs?.setCalendarData(CountryContacts.VoteKind.survey)
        tabs?.attachToolsDetailsFragment()
    }

    /**
     * Kept as function values so onCreateView can hand them to setOnClickListener. Each ignores
     * the view and opens its list.
     */
    private val pollClickListener = fun (view: View?) { onPollClick(view) }
    private fun onPollClick(view: View?) { showPolls() }

    private val announcementClickListener = fun (view: View?) { onAnnouncementClick(view) }
    private fun onAnnouncementClick(view: View?) { showAnnouncements() }

    private val surveyClickListener = fun (view: View?) { onSurveyClick(view) }
    private fun onSurveyClick(view: View?) { showSurveys() }

    /**
     * Acts only when the tabs report the tools section visible. The one-second delay runs on a
     * Handler for the calling thread's looper. The isAdded check skips the open if the fragment
     * was removed during the delay.
     */
    private fun scheduleOpenPendingItem() = if (tabs?.isToolsSectionVisible() == true) {
        Handler().postDelayed({ if (isAdded) openPendingItem() }, 1000)
    } else { Unit }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A host activity that is not LB_Activity_Tabs makes this cast throw.
        val tabsActivity = activity as LB_Activity_Tabs;

        tabs = tabsActivity;

        var view: View = inflater.inflate(R.layout.tools_fragment_layout, container, false);

        progressBar = view.findViewById<View>(R.id.activatedToolsProgressBar) as ProgressBar;

        pollLayout = view.findViewById<View>(R.id.tools_poll_relative_layout) as RelativeLayout;
        announcementLayout = view.findViewById<View>(R.id.tools_announcement_relative_layout) as RelativeLayout;
        surveyLayout = view.findViewById<View>(R.id.tools_survey_relative_layout) as RelativeLayout;

        announcementInfo = view.findViewById<View>(R.id.announcement_info_text_view) as TextView;
        pollInfo = view.findViewById<View>(R.id.polls_info_text_view) as TextView;
        surveyInfo = view.findViewById<View>(R.id.survey_info_text_view) as TextView;

        pollLayout?.setOnClickListener(pollClickListener);
        announcementLayout?.setOnClickListener(announcementClickListener);
        surveyLayout?.setOnClickListener(surveyClickListener);

        statusBar = view.findViewById<View>(R.id.statusBar) as StatusBar;
        // The status bar is registered with the shared ViewerState each time a view is created,
        // and the non-null assertion holds because the cast above just set it.
        ViewerState.instance.attachStatusBar(statusBar!!);

        return view;
    }

    /**
     * Hides each entry and its info text when the feature's name is in the group's disabled list,
     * so ["polls_feature"] hides only the two poll views. An empty list shows all six views. A
     * null list, or a missing application or group model, leaves visibility unchanged.
     */
    fun updateFeatureVisibility() {

        val pageContent: ArrayList<String>? = tabs?.let { LBApplication.getApplication(it) }?.groupModel?.disabledFeatureNames;
        if (pageContent != null) {

            val setter = ViewUtils;
            if (setter.isNotEmpty(pageContent)) {

                var setting : Boolean = !pageContent.contains("polls_feature");

                setter.setVisibleOrGone(pollLayout, setting);
                setter.setVisibleOrGone(pollInfo, setting);

                setting = !pageContent.contains("announcements_feature");

                setter.setVisibleOrGone(announcementLayout, setting);
                setter.setVisibleOrGone(announcementInfo, setting);

                setting = !pageContent.contains("surveys_feature");

                setter.setVisibleOrGone(surveyLayout, setting);
                setter.setVisibleOrGone(surveyInfo, setting);

            } else if (pageContent.size == 0) {

                var setting : Boolean = true;
                setter.setVisibleOrGone(pollLayout, setting);
                setter.setVisibleOrGone(pollInfo, setting);
                setter.setVisibleOrGone(announcementLayout, setting);
                setter.setVisibleOrGone(announcementInfo, setting);
                setter.setVisibleOrGone(surveyLayout, setting);
                setter.setVisibleOrGone(surveyInfo, setting);

            }

        }
    }

    /**
     * Both getters return the views found in onCreateView and are null before it runs.
     */
    fun getProgressBar() : ProgressBar? = progressBar

    fun getStatusBar() : StatusBar? = statusBar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the views being toggled already exist.
        updateFeatureVisibility();

        scheduleOpenPendingItem();
    }

    // The fragment is added hidden with the tabs, so a tool handed on later (from a meeting's
    // agenda or a notification) opens when the tools tab shows it.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again repeats the pending check, with the same visibility test and
        // delay.
        if (!hidden) scheduleOpenPendingItem()
    }
}
