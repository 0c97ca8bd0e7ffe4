/*
 * Drives a meetings screen's side panel, the mini viewer, and binds meeting rows, vote icons and
 * list styling. Opening runs openMiniViewer, then animateMiniViewer, which slides the panel in and
 * then, directly or through ShowDocumentListener when the slide ends, calls showMiniViewerTool for
 * a survey node or showMiniViewerDocument for a file. Closing runs hideMeetingsFragment or
 * closeMeetingTabs, which hide the panel and call closeDocumentFragment to detach the current
 * viewer; after the closing slide, MiniViewerCloseListener switches the fragment to the
 * CloseMiniViewer state. Panel state such as the current viewer, layouts and the transition flag
 * is held on MeetingsFragment, and openFullViewer reads the current document from
 * ViewerFileManager.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.alsavio.LB_Activities.AudioVideoActivity
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.Circle_Fill
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

import app.dialog.VoteDialogFragment
import app.pdf.viewer.MeetingsFragment
import app.pdf.viewer.PdfViewerFragment
import app.session.FileType
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import app.meeting.Attendance
import app.meeting.MeetingFile
import app.meeting.DocumentItem
import app.meeting.FileDocument
import app.meeting.Meeting2
import app.meeting.Participant
import app.meeting.UserProfile
import app.meeting.Vote
import app.node.SurveyNode
import app.belvenor.ChatSession
import app.database.LBSQLiteManager

object MeetingViewUtils {

    /**
     * Attached only to the closing slide, so the fragment reaches CloseMiniViewer after the panel
     * has finished moving off-screen, not when the slide starts.
     */
    private class MiniViewerCloseListener(
        private val meetingsFragment: MeetingsFragment
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            meetingsFragment.setMiniViewerState(MeetingsFragment.MiniViewerState.CloseMiniViewer)
        }
    }

    /**
     * Carries the content to show once the opening slide ends; a non-null survey node takes
     * precedence over the document, and if both are null nothing is shown.
     */
    private class ShowDocumentListener(
        private val surveyNode: SurveyNode?,
        private val meetingsFragment: MeetingsFragment,
        private val document: MeetingFile?,
        private val activity: FragmentActivity,
        private val fragmentTag: String?
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            surveyNode?.let {
                showMiniViewerTool(meetingsFragment, it)
            } ?: document?.let {
                showMiniViewerDocument(activity, meetingsFragment, fragmentTag, it)
            }
        }
    }

    /**
     * The view's parent must be a LinearLayout, because any other LayoutParams type makes the cast
     * throw ClassCastException; assigning layoutParams back makes the view request a new layout so
     * the new weight is applied.
     */
    private fun setLayoutWeight(view: View, weight: Float) {
        val params = view.layoutParams as LinearLayout.LayoutParams
        params.weight = weight
        view.layoutParams = params
    }

    /**
     * Uses the same LinearLayout.LayoutParams cast as setLayoutWeight, so it has the same parent
     * requirement.
     */
    private fun getLayoutWeight(view: View): Float =
        (view.layoutParams as LinearLayout.LayoutParams).weight

    /** Replaces the mini viewer's fragment with a new viewer for the given document */
    private fun showMiniViewerDocument(
        activity: FragmentActivity,
        meetingsFragment: MeetingsFragment,
        fragmentTag: String?,
        document: MeetingFile
    ) {
        // A document takes the panel's place, so the survey tools layout is hidden first.
        ViewUtils.setVisibleOrGone(meetingsFragment.getToolsLayout(), false)
        // The outgoing viewer gets prepareTabs before it is removed below.
        meetingsFragment.getViewerFragment()?.prepareTabs()

        meetingsFragment.createViewerFragment(document)

        // The old viewer is removed in its own committed transaction, then a second transaction
        // puts the new one into the container under fragmentTag; both commits are asynchronous and
        // run in that order.
        val fragmentManager = activity.supportFragmentManager
        var fragmentTransaction = fragmentManager.beginTransaction()
        val newViewer = meetingsFragment.createViewerFragment(document)
        meetingsFragment.getViewerFragment()?.let {
            fragmentTransaction.remove(it).commit()
        }

        fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.mini_pdf_viewer_fragment_container, newViewer, fragmentTag).commit()

        // The fragment's viewer reference now points at the new instance, and the
        // open-in-full-viewer control is shown only when that instance is a PdfViewerFragment.
        meetingsFragment.setViewerFragment(newViewer)
        meetingsFragment.setOpenViewerVisible(meetingsFragment.getViewerFragment() is PdfViewerFragment)
        (meetingsFragment.getViewerFragment() as? PdfViewerFragment)?.cancelTasks()
    }

    /**
     * Shows the tools layout and hands the node to the tool details view, if one exists; the
     * current document viewer is left in place.
     */
    private fun showMiniViewerTool(meetingsFragment: MeetingsFragment, surveyNode: SurveyNode) {
        ViewUtils.setVisibleOrGone(meetingsFragment.getToolsLayout(), true)
        meetingsFragment.getToolDetails()?.setCurrentNode(surveyNode)
    }

    private fun showVoteDialog(activity: FragmentActivity) {
        // The dialog is shown under the tag "vote_fragment" in the activity's fragment manager.
        VoteDialogFragment().show(activity.supportFragmentManager, "vote_fragment")
    }

    private fun openVoteTabs(
        activity: FragmentActivity?,
        vote: Vote,
        imageView: ImageView,
        layout: LinearLayout
    ) {
        // A null activity returns silently; any other activity must be LB_Activity_Tabs, or the
        // cast throws.
        if (activity == null) return
        val tabs = activity as LB_Activity_Tabs
        // The vote, icon and layout are stored on the activity before the dialog is shown.
        tabs.setVote(vote)
        tabs.setTabsImageView(imageView)
        tabs.setTabsLayout(layout)
        showVoteDialog(activity)
    }

    /** Slides the mini viewer out, or in and then shows the given node or document */
    private fun animateMiniViewer(
        activity: FragmentActivity,
        meetingsFragment: MeetingsFragment,
        fragmentTag: String?,
        closing: Boolean,
        instant: Boolean,
        surveyNode: SurveyNode?,
        document: MeetingFile?
    ) {
        val viewHelper = ViewHelper

        // Closing slides translationX from the panel's current offset to the screen width, pushing
        // it off-screen; the instant flag is not read here, so closing is always animated.
        if (closing) {
            meetingsFragment.setMiniViewerTransition(false)
            var offset = meetingsFragment.getMiniViewerOffset()
            var screenWidth = viewHelper.getScreenWidth(activity)
            // In RTL both ends are negated so the panel leaves on the other side, e.g. offset 200
            // and width 1080 animate from -200 to -1080.
            if (ViewUtils.isRtl(activity)) {
                offset = -offset
                screenWidth = -screenWidth
            }
            val animator = ValueAnimator.ofInt(offset, screenWidth)
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                meetingsFragment.getMiniPdfLayout()?.translationX = value.toFloat()
            }
            animator.addListener(MiniViewerCloseListener(meetingsFragment))
            // Duration comes from an integer resource, shared with the opening slide.
            animator.duration = activity.resources.getInteger(R.integer.animation_duration).toLong()
            animator.start()
        } else {
            // Opening end point: targetWidth = screen width minus tabs width plus navigation
            // width, all in pixels from getDimension and truncated by toInt; with 1080, 400 and 80
            // this is 760, so the slide runs 1080 to 320.
            val screenWidth = viewHelper.getScreenWidth(activity)
            val targetWidth = (
                    screenWidth -
                            activity.resources.getDimension(R.dimen.meetings_tabs_width) +
                            activity.resources.getDimension(R.dimen.left_navigation_layout_width)
                    ).toInt()
            val animator = ValueAnimator.ofInt(screenWidth, screenWidth - targetWidth)

            // The panel is made visible before any slide, otherwise the animation would move an
            // unseen view.
            meetingsFragment.getMiniPdfLayout()?.let {
                if (it.visibility == View.GONE) {
                    it.visibility = View.VISIBLE
                }
            }

            // With instant set, no animator runs and translationX is left unchanged; the content
            // is shown at once.
            if (!instant) {
                animator.addUpdateListener { valueAnimator ->
                    var value = valueAnimator.animatedValue as Int
                    meetingsFragment.getMiniPdfLayout()?.translationX
                    // Each frame is negated in RTL, so the panel enters from the opposite edge.
                    if (ViewUtils.isRtl(activity)) {
                        value = -value
                    }
                    meetingsFragment.getMiniPdfLayout()?.translationX = value.toFloat()
                }
                // Content is swapped in only after the slide finishes, via ShowDocumentListener.
                animator.addListener(ShowDocumentListener(surveyNode, meetingsFragment, document, activity, fragmentTag))
                animator.duration = activity.resources.getInteger(R.integer.animation_duration).toLong()
                animator.start()
            } else {
                // Same precedence as ShowDocumentListener: a survey node wins over a document.
                surveyNode?.let {
                    showMiniViewerTool(meetingsFragment, it)
                } ?: document?.let {
                    showMiniViewerDocument(activity, meetingsFragment, fragmentTag, it)
                }
            }
        }
    }

    /**
     * Detaches, rather than removes, the current viewer, then cancels its PDF tasks if it is a
     * PdfViewerFragment and calls LocalStorageManager.deleteFileEverywhere; the fragment's viewer
     * reference is left unchanged.
     */
    private fun closeDocumentFragment(
        activity: FragmentActivity,
        meetingsFragment: MeetingsFragment
    ) {
        meetingsFragment.getViewerFragment()?.prepareTabs()
        // With no viewer there is nothing to commit, and the early return also skips the file
        // deletion.
        meetingsFragment.getViewerFragment() ?: return

        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        meetingsFragment.getViewerFragment()?.let {
            fragmentTransaction.detach(it)
        }
        // Any exception from commit, such as the one FragmentManager throws after the activity has
        // saved its state, is passed to ViewUtils.reportError instead of being thrown.
        try {
            fragmentTransaction.commit()
        } catch (e: Exception) {
            ViewUtils.reportError(activity, e)
        }

        (meetingsFragment.getViewerFragment() as? PdfViewerFragment)?.cancelTasks()
        LocalStorageManager.deleteFileEverywhere(activity)
    }


    // Public APIs
    fun setupVoteIcon(
        activity: FragmentActivity,
        vote_icon_linear_layout: LinearLayout,
        image_view: ImageView?,
        lb_vote: Vote?
    ) {
        // When either the vote or the image is null, the icon is not updated and no click
        // listeners are set.
        if (lb_vote == null || image_view == null) return

        // The icon is drawn once from the vote's current state; the click listeners below do not
        // redraw it.
        updateVoteIcon(activity, lb_vote, image_view, vote_icon_linear_layout)

        // The icon and its container both open the same vote flow, so a tap anywhere on the
        // container works.
        image_view.setOnClickListener {
            openVoteTabs(activity, lb_vote, image_view, vote_icon_linear_layout)
        }
        vote_icon_linear_layout.setOnClickListener {
            openVoteTabs(activity, lb_vote, image_view, vote_icon_linear_layout)
        }
    }

    /**
     * Fills one meeting's title, description, address and date, hiding the rows that have no
     * content.
     */
    fun bindMeetingDetails(
        context: Context,
        text_view_meeting_title: TextView,
        text_view_meeting_description: TextView,
        text_view_meeting_address: TextView,
        view: View?,
        text_view_meeting_date: TextView,
        lb_meetings: Meeting2
    ) {
        text_view_meeting_title.text = lb_meetings.title

        ViewUtils.setTextOrHideVisibility(
            text_view_meeting_description,
            lb_meetings.description
        )

        // An empty address hides the address text's parent row and the extra view together;
        // otherwise both are shown and the address is set.
        val address = lb_meetings.address
        if (ViewUtils.isNullOrEmpty(address)) {
            ViewUtils.setViewVisibility(
                text_view_meeting_address.parent as View,
                View.GONE
            )
            ViewUtils.setViewVisibility(view as View, View.GONE)
        } else {
            ViewUtils.setViewVisibility(
                text_view_meeting_address.parent as View,
                View.VISIBLE
            )
            ViewUtils.setViewVisibility(view as View, View.VISIBLE)
            text_view_meeting_address.text = address
        }

        // Empty time text hides the date text's parent; otherwise only the text is set and the
        // parent's visibility is not changed here.
        val timeText = lb_meetings.getTimeText(context)
        if (ViewUtils.isNullOrEmpty(timeText)) {
            ViewUtils.setViewVisibility(
                text_view_meeting_date.parent as View,
                View.GONE
            )
        } else {
            text_view_meeting_date.text = timeText
        }
    }

    /**
     * Collect the participants of every group and convert them to a UserProfile list
     */
    fun collectQuorumMembers(lb_meeting_quorum: Attendance): ArrayList<UserProfile> {
        // Groups are appended in the order present, absent, unconfirmed, remote, delegate; null
        // groups are skipped, a participant in two groups appears twice, and all-null input gives
        // an empty list.
        val participants = ArrayList<Participant>()
        lb_meeting_quorum.presentParticipants?.let { participants.addAll(it) }
        lb_meeting_quorum.absentParticipants?.let { participants.addAll(it) }
        lb_meeting_quorum.unconfirmedParticipants?.let { participants.addAll(it) }
        lb_meeting_quorum.remoteParticipants?.let { participants.addAll(it) }
        lb_meeting_quorum.delegateParticipants?.let { participants.addAll(it) }

        // Each participant becomes a UserProfile built from its name and uid, keeping the order
        // above.
        return ArrayList(participants.map { UserProfile(it.name, it.uid) })

    }

    /**
     * Does nothing unless both arguments are non-null; otherwise it hides the shadow, detaches the
     * viewer, hides the panel without animation, and updates the chat session.
     */
    fun closeMeetingTabs(
        tabs: LB_Activity_Tabs?,
        meetings_fragment: MeetingsFragment?
    ) {
        if (tabs == null || meetings_fragment == null) return
        ViewUtils.setViewVisibility(meetings_fragment.getMiniShadowView(), View.GONE)
        closeDocumentFragment(tabs, meetings_fragment)
        ViewUtils.setVisibleOrGone(meetings_fragment.getMiniPdfLayout(), false)
        // The chat session's document id is cleared before signContext is called on it;
        // getOrCreate is called for each step.
        ChatSession.getOrCreate(tabs)?.documentId = null
        ChatSession.getOrCreate(tabs)?.signContext(tabs)
    }

    /**
     * The closing slide is only started here, so closeDocumentFragment detaches the viewer while
     * the panel is still moving; CloseMiniViewer is set only when the slide ends.
     */
    fun hideMeetingsFragment(
        activity: FragmentActivity,
        meetings_fragment: MeetingsFragment
    ) {
        ViewUtils.setViewVisibility(meetings_fragment.getMiniShadowView(), View.GONE)
        animateMiniViewer(activity, meetings_fragment, null, true, true, null, null)
        closeDocumentFragment(activity, meetings_fragment)
    }

    /**
     * Launches a full-screen viewer for ViewerFileManager's current document: PDF viewer activity
     * for documents, AudioVideoActivity for audio or video.
     */
    fun openFullViewer(
        activity: FragmentActivity,
        fragment: Fragment?
    ) {
        val document = ViewerFileManager.obtainInstance().getDocument() ?: return
        // Returns without launching when there is no current document or its type is none of
        // Document, Audio and Video.
        val cls = when {
            ViewerFileManager.obtainInstance().getFileType(document)
                    == FileType.Document -> LB_Activity_PDF_Viewer::class.java

            ViewerFileManager.obtainInstance().getFileType(document)
                    == FileType.Audio
                    || ViewerFileManager.obtainInstance().getFileType(document)
                    == FileType.Video -> AudioVideoActivity::class.java

            else -> return
        }

        val intent = Intent(activity, cls)

        // Copy any extra state from PdfViewerFragment back onto FileDocument
        (fragment as? PdfViewerFragment)?.let { pdfFragment: PdfViewerFragment ->
            pdfFragment.setDocument(ViewerFileManager.obtainInstance().getDocument() as FileDocument)
            val currentPage = pdfFragment.getPageNumber()
            val zoomScale = pdfFragment.computeZoomScale()
            (ViewerFileManager.obtainInstance().getDocument() as FileDocument)
                .pageCount = currentPage
            (ViewerFileManager.obtainInstance().getDocument() as FileDocument)
                .progress = zoomScale.toFloat()
        }

        // The launched activity gets a flag marking it as opened from the mini viewer and the
        // meetings string for its back button.
        intent.putExtra("isFullViewerFromMiniViewer", true)
        intent.putExtra("back_button_text", activity.resources.getString(R.string.MEETINGS))

        val appUtils = ViewUtils
        // LTR starts with slide-left options and RTL with slide-right options.
        val options = if (!appUtils.isRtl(activity)) {
            appUtils.slideLeftOptions(activity)
        } else {
            appUtils.slideRightOptions(activity)
        }
        activity.startActivity(intent, options)
    }

    /**
     * Always opens: false is passed as animateMiniViewer's closing argument, and this method's
     * closing flag is passed as instant, so true shows the content without a slide.
     */
    fun openMiniViewer(
        activity: FragmentActivity,
        meetings_fragment: MeetingsFragment,
        closing: Boolean,
        surveyNode: SurveyNode?,
        document: MeetingFile?
    ) {
        // The shadow is shown and the transition flag is set before the slide starts.
        ViewUtils.setVisibleOrGone(meetings_fragment.getMiniShadowView(), true)
        meetings_fragment.setMiniViewerTransition(true)
        animateMiniViewer(
            activity,
            meetings_fragment,
            "mini_pdf_viewer_fragment_tag",
            false,
            closing,
            surveyNode,
            document
        )
    }

    /**
     * Moves the weight of an empty description or time view onto the description layout and sets
     * that view's weight to 0, so the other views fill the row.
     */
    fun adjustCategoryWeights(
        row_meetings_category_linear_layout: LinearLayout,
        meeting_category_row_cat_description_text_view: TextView,
        meeting_category_row_cat_time_text_view: TextView,
        cat_description: String,
        cat_time: String
    ) {
        val layout = row_meetings_category_linear_layout.findViewById<LinearLayout>(
            R.id.meeting_document_description_linear_layout
        )
        // All three weights are read before any change; for example, layout 2, description 1 and
        // time 1, with both texts empty, end as layout 4 and both views 0.
        val totalWeight = getLayoutWeight(layout)
        val descWeight = getLayoutWeight(meeting_category_row_cat_description_text_view)
        val timeWeight = getLayoutWeight(meeting_category_row_cat_time_text_view)

        val hasTime = !ViewUtils.isNullOrEmpty(cat_time)
        val isDescMissing = ViewUtils.isNullOrEmpty(cat_description)

        if (isDescMissing) {
            // give description's weight to the layout and zero it
            setLayoutWeight(layout, totalWeight + descWeight)
            setLayoutWeight(meeting_category_row_cat_description_text_view, 0f)
        }
        // The layout's weight is read again here, so when both texts are empty the two additions
        // stack instead of the second overwriting the first.
        if (!hasTime) {
            // give time's weight to the layout and zero it
            val newTotal = getLayoutWeight(layout) + timeWeight
            setLayoutWeight(layout, newTotal)
            setLayoutWeight(meeting_category_row_cat_time_text_view, 0f)
        }
    }

    /**
     * Shared base styling for a list item
     */
    fun styleListItemBase(
        item_of_list_view: View,
        userStatus: CountryContacts.Attendance,
        context: Context,
        colorizeStatus: Boolean = false
    ) {
        val view = item_of_list_view as ViewGroup
        // The flag is optional, because every use is a safe call, while the title found by tag
        // "meeting_title" and the call icon are used without null checks and must exist in the
        // item.
        val orangeFlag = view.findViewById<View>(R.id.orange_flag_view)

        if (colorizeStatus) {
            // Unconfirmed, Absent and the three attending-type statuses each pick a flag colour;
            // any other status leaves the flag's colour unchanged.
            when (userStatus) {
                CountryContacts.Attendance.Unconfirmed ->
                    orangeFlag?.setBackgroundColor(context.getColor(R.color.listTagUnconfirmed))

                CountryContacts.Attendance.Absent ->
                    orangeFlag?.setBackgroundColor(context.getColor(R.color.listTagAbsent))

                CountryContacts.Attendance.Attending,
                CountryContacts.Attendance.Delegate,
                CountryContacts.Attendance.Remote ->
                    orangeFlag?.setBackgroundColor(context.getColor(R.color.listTagAttending))

                else -> {}
            }
        }

        // The flag's visibility is not changed here, so after selected styling an item keeps its
        // flag visible.
        view.setBackgroundColor(Color.WHITE)
        (view.findViewWithTag<TextView>("meeting_title")).setTextColor(
            ViewUtils.getColorSafe(context, android.R.color.black)
        )
        view.findViewById<ImageView>(R.id.conf_call_icon)
            .setColorFilter(
                ContextCompat.getColor(context, R.color.lbPrimaryColor),
                PorterDuff.Mode.SRC_IN
            )
    }

    /**
     * Style a single list item as “selected”
     */
    fun styleSelectedListItem(
        item_of_list_view: View,
        userStatus: CountryContacts.Attendance,
        context: Context
    ) {
        // Selected styling always colours the flag by status, makes it visible, and sets the
        // selection background with a primary-coloured title.
        val view = item_of_list_view as ViewGroup
        val orangeFlag = view.findViewById<View>(R.id.orange_flag_view)
        when (userStatus) {
            CountryContacts.Attendance.Unconfirmed ->
                orangeFlag?.setBackgroundColor(context.getColor(R.color.listTagUnconfirmed))

            CountryContacts.Attendance.Absent ->
                orangeFlag?.setBackgroundColor(context.getColor(R.color.listTagAbsent))

            CountryContacts.Attendance.Attending,
            CountryContacts.Attendance.Delegate,
            CountryContacts.Attendance.Remote ->
                orangeFlag?.setBackgroundColor(context.getColor(R.color.listTagAttending))

            else -> {}
        }
        view.setBackgroundColor(context.getColor(R.color.listSelectColor))
        ViewUtils.setViewVisibility(orangeFlag, View.VISIBLE)

        (view.findViewWithTag<TextView>("meeting_title")).setTextColor(
            ViewUtils.getColorSafe(context, R.color.lbPrimaryColor)
        )
        view.findViewById<ImageView>(R.id.conf_call_icon)
            .setColorFilter(
                ContextCompat.getColor(context, R.color.lbPrimaryColor),
                PorterDuff.Mode.SRC_IN
            )
    }

    /**
     * Public entry: choose base or selected mode
     */
    fun styleListItemWithMode(
        item_of_list_view: View,
        userStatus: CountryContacts.Attendance,
        selected: Boolean,
        context: Context
    ) {
        // The unselected path uses the default colorizeStatus of false, so an unselected item's
        // flag colour is never changed through this method.
        if (selected) {
            styleSelectedListItem(item_of_list_view, userStatus, context)
        } else {
            styleListItemBase(item_of_list_view, userStatus, context)
        }
    }

    /**
     * Style every child currently attached to the given ListView
     */
    fun styleAllListItems(
        listView: AdapterView<*>,
        userStatus: CountryContacts.Attendance,
        context: Context
    ) {
        // Only rows attached to the list right now are styled, and each is styled as unselected,
        // so userStatus has no effect; rows created later are not covered.
        val childCount = listView.childCount
        for (i in 0 until childCount) {
            val child = listView.getChildAt(i)
            styleListItemWithMode(child, userStatus, false, context)
        }
    }

    /**
     * Picks the vote image by icon type; the container is shown for check and question-mark icons.
     */
    fun updateVoteIcon(
        context: FragmentActivity,
        lb_vote: Vote,
        image_view: ImageView,
        vote_icon_linear_layout: LinearLayout
    ) {
        var drawable = null as Drawable?
        val utils = ViewUtils
        when (lb_vote.getIcon()) {
            Vote.VoteIcon.IconCheck -> {
                utils.setVisibleOrGone(vote_icon_linear_layout, true)
                drawable = utils.getDrawableCompat(context, R.drawable.vote_active)
            }

            Vote.VoteIcon.IconQuestionMark -> {
                utils.setVisibleOrGone(vote_icon_linear_layout, true)
                drawable = utils.getDrawableCompat(context, R.drawable.vote)
            }

            else -> {
                // Any other icon makes the container INVISIBLE, keeping its layout space, and
                // clears the image.
                utils.setViewVisibility(vote_icon_linear_layout, View.INVISIBLE)
                drawable = null
            }
        }
        image_view.setImageDrawable(drawable)
    }

    /**
     * A row with a placement node is never pending; otherwise both ids must be non-empty with
     * catId not "0" and docId "0", e.g. catId "12", docId "0" gives true.
     */
    fun isPendingRow(meeting_row: DocumentItem): Boolean {
        val docId = meeting_row.docId
        val catId = meeting_row.catId
        val placement = meeting_row.placement
        val node = placement?.node
        val hasContent = docId.length > 0 && catId.length > 0
        return if (node != null) false
        else hasContent && catId != "0" && docId == "0"
    }

    /**
     * Mirror of isPendingRow: no placement node, both ids non-empty, catId "0" and docId not "0",
     * e.g. catId "0", docId "45" gives true.
     */
    fun isAlternateRow(meeting_row: DocumentItem): Boolean {
        val docId = meeting_row.docId
        val catId = meeting_row.catId
        val placement = meeting_row.placement
        val node = placement?.node
        val hasContent = docId.length > 0 && catId.length > 0
        return if (node != null) false
        else hasContent && catId == "0" && docId != "0"
    }

    /**
     * Unlike the two checks above this one requires a placement node, so at most one of the three
     * checks is true for any row.
     */
    fun isZeroedRow(meeting_row: DocumentItem): Boolean {
        val docId = meeting_row.docId
        val catId = meeting_row.catId
        val placement = meeting_row.placement
        val node = placement?.node
        val hasContent = docId.length > 0 && catId.length > 0
        return hasContent && catId == "0" && docId == "0" && node != null
    }

    /**
     * Tags the circle with its row, then shows or hides it according to the display state computed
     * for the row's document.
     */
    fun updateCircleFill(
        circle_fill: Circle_Fill,
        meeting_row: DocumentItem,
        activity: FragmentActivity,
        lb_sqLite_manager: LBSQLiteManager
    ) {
        circle_fill.tag = meeting_row
        // The node id is empty unless the application context is LBApplication and its document
        // repository gives a node id.
        val nodeId =
            if (activity.applicationContext != null && activity.applicationContext is LBApplication)
                (activity.applicationContext as LBApplication).documentRepository?.nodeId ?: ""
            else ""
        val document = meeting_row.metadata?.documentRef
        // A row without a document reference gives a null state, which falls to the else branch
        // and leaves the circle's visibility unchanged.
        val state = document
            ?.let {
                circle_fill.getDisplayState(
                    activity,
                    it,
                    lb_sqLite_manager,
                    "",
                    (nodeId ?: "")
                )
            }

        // Dashed and Circle show the view with their own drawing step; Invisible hides it but
        // keeps its layout space.
        when (state) {
            Circle_Fill.FillState.Dashed -> {
                ViewUtils.setVisibleOrGone(circle_fill, true)
                circle_fill.applyDashedBackground()
            }
            Circle_Fill.FillState.Circle -> {
                ViewUtils.setVisibleOrGone(circle_fill, true)
                circle_fill.setupView()
            }
            Circle_Fill.FillState.Invisible -> {
                ViewUtils.setViewVisibility(circle_fill, View.INVISIBLE)
            }
            else -> {}
        }
    }

    /**
     * Selects a meeting section and reloads the meetings fragment's upcoming and archived lists
     * for the current group node.
     */
    fun refreshMeetingFragment(
        activityTabs: LB_Activity_Tabs,
        meetingId: String
    ) {
        // Fail-fast on blank or sentinel IDs
        if (ViewUtils.isNullOrEmpty(meetingId)
            || ViewUtils.equalsIgnoreCase(meetingId, "0")
            || !ViewUtils.isLong(meetingId)
        ) {
            // Rejects empty ids, "0" in any letter case, and anything ViewUtils.isLong does not
            // accept, e.g. "abc"; "42" passes.
            return
        }

        // The section is selected and the meetings tab shown before the fragment is looked up.
        activityTabs.setSelectedSection(meetingId)
        activityTabs.showMeetingsTab(false)

        // A fragment tagged "meetings_fragment" must already exist as a MeetingsFragment, because
        // the non-null cast throws otherwise.
        val fragment = activityTabs.supportFragmentManager.findFragmentByTag("meetings_fragment")
                as MeetingsFragment
        // A missing application or group model gives a null node id, which becomes "0" for both
        // list queries.
        val nodeId = LBApplication.getApplication(activityTabs)?.groupModel?.nid

        fragment.refreshLists(
            activityTabs.localMeetingsManager.getNextMeetings(nodeId ?: "0"),
            activityTabs.localMeetingsManager.getArchivedMeetings(nodeId ?: "0")
        )
    }


}
