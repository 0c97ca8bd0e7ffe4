/*
 * Shows the chosen node at once from the data it already holds, then refreshes it on a background
 * worker and draws it again on the main thread if it is still the one shown. Every server action
 * (vote, cancel, draft, submit, withdraw, comment) goes through the same worker and then starts
 * that refresh. currentNode and loadingNode are read and written only on the main thread; they
 * decide whether a finished fetch may redraw and whether a repeated selection is ignored. The
 * worker and the main-thread handler live in the companion object, so every instance queues onto
 * one thread and its tasks run one at a time, in the order they were submitted.
 */
package com.alsavio.LB_Custom_Views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.belvenor.SurveyWebService
import app.belvenor.WebServiceClient
import app.callbacks.PageCallback
import app.callbacks.ResultCallback
import app.dialogs.SurveyCancelDialog
import app.meeting.MeetingFile
import app.node.AnnouncementNode
import app.node.Comment
import app.node.LocalNode
import app.node.SurveyNode
import app.node.VoteNode
import app.session.CurrentNodeProvider
import app.session.ToolsManager
import app.util.DateUtils
import app.util.ViewUtils
import app.util.ViewerUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Detail panel of one tool node: an announcement (its text), a poll (its choices with results,
 * voting and cancelling the vote) or a survey (its form, saving a draft, submitting and
 * withdrawing the submission); attachments and comments (with adding a comment) for all of them.
 *
 * Online the node is fetched again from the server when it is shown; offline its stored copy is
 * used.
 */
class ToolDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), CurrentNodeProvider, PageCallback {

    /**
     * Each view is looked up once in init, and every direct use here goes through a safe call, so
     * an id missing from the layout leaves that part out.
     */
    val tools_details_right_progress_bar: ProgressBar?
    val whole_tool_details_container_linear_layout: LinearLayout?
    val node_container_scroll_view: ScrollView?

    private val emptyTextView: TextView?
    private val titleView: TextView?
    private val infoView: TextView?
    private val bodyView: TextView?
    private val choicesLayout: LinearLayout?
    private val surveyLayout: LinearLayout?
    private val surveyStatusView: TextView?
    private val saveDraftButton: Button?
    private val submitButton: Button?
    private val cancelSubmissionButton: Button?
    private val uploadsLayout: LinearLayout?
    private val commentsLayout: LinearLayout?
    private val addCommentButton: View?
    private val editButton: View?

    private var currentNode: LocalNode? = null
    /** Node whose fetch is running; showing the same node again does not fetch it twice. */
    private var loadingNode: LocalNode? = null

    /**
     * The lookups must come after inflate, which attaches the layout's views as children of this
     * LinearLayout.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.tool_details_view_layout, this, true)
        tools_details_right_progress_bar = findViewById(R.id.tools_details_right_progress_bar)
        whole_tool_details_container_linear_layout = findViewById(R.id.whole_tool_details_container_linear_layout)
        node_container_scroll_view = findViewById(R.id.node_container_scroll_view)
        emptyTextView = findViewById(R.id.tool_details_empty_text_view)
        titleView = findViewById(R.id.tool_details_title_text_view)
        infoView = findViewById(R.id.tool_details_info_text_view)
        bodyView = findViewById(R.id.tool_details_body_text_view)
        choicesLayout = findViewById(R.id.tool_details_choices_linear_layout)
        surveyLayout = findViewById(R.id.tool_details_survey_linear_layout)
        surveyStatusView = findViewById(R.id.tool_details_survey_status_text_view)
        saveDraftButton = findViewById(R.id.tool_details_save_draft_button)
        submitButton = findViewById(R.id.tool_details_submit_button)
        cancelSubmissionButton = findViewById(R.id.tool_details_cancel_submission_button)
        uploadsLayout = findViewById(R.id.tool_details_uploads_linear_layout)
        commentsLayout = findViewById(R.id.tool_details_comments_linear_layout)
        addCommentButton = findViewById(R.id.tool_details_add_comment_button)
        editButton = findViewById(R.id.tool_details_edit_button)

        // Makes links in the HTML announcement body clickable.
        bodyView?.movementMethod = LinkMovementMethod.getInstance()
        addCommentButton?.setOnClickListener { onAddCommentClicked() }
        // currentNode is read when the click happens, so each button acts on whatever node is
        // shown at that moment.
        editButton?.setOnClickListener { v -> currentNode?.let { ToolsManager.getInstance(context).openEditTool(v, it) } }
        // The survey buttons do nothing unless the shown node is a SurveyNode.
        saveDraftButton?.setOnClickListener { (currentNode as? SurveyNode)?.let { postSurvey(it, true) } }
        submitButton?.setOnClickListener { (currentNode as? SurveyNode)?.let { postSurvey(it, false) } }
        cancelSubmissionButton?.setOnClickListener { (currentNode as? SurveyNode)?.let { confirmCancelSubmission(it) } }
    }

    override fun getCurrentNode(): LocalNode? = currentNode

    /**
     * Shows the node (fetching it again online).
     */
    override fun setCurrentNode(node: LocalNode?) {
        // Skips only a node that is both shown and still being fetched. Once the fetch's post has
        // cleared loadingNode, choosing the same node again renders and fetches it again.
        if (node != null && node === currentNode && node === loadingNode) return
        currentNode = node
        // With null, currentNode is null, so a fetch that finishes later does not redraw.
        if (node == null) {
            ViewUtils.setVisibleOrGone(whole_tool_details_container_linear_layout, false)
            return
        }
        ViewUtils.setVisibleOrGone(emptyTextView, false)
        ViewUtils.setVisibleOrGone(whole_tool_details_container_linear_layout, true)
        ViewUtils.setVisibleOrGone(node_container_scroll_view, true)
        // Renders first from the fields the node already has, so the panel fills at once; loadNode
        // then renders again with the fresh data.
        render(node)
        loadNode(node)
    }

    /**
     * With visible, the list of this tool type is empty: the "none" message of the type is shown
     * in place of the details.
     */
    fun setNodeActionsVisible(visible: Boolean, toolType: String) {
        // Any type other than "poll" or "survey" gets the announcement message.
        val message = when (toolType) {
            "poll" -> R.string.POLL_NONE
            "survey" -> R.string.SURVEY_NONE
            else -> R.string.ANNOUNCEMENT_NONE
        }
        emptyTextView?.setText(message)
        ViewUtils.setVisibleOrGone(emptyTextView, visible)
        // Edit shows only when the list has items and the app is online.
        ViewUtils.setVisibleOrGone(editButton, !visible && isOnline())
        // Announcements and polls take comments, surveys do not.
        ViewUtils.setVisibleOrGone(addCommentButton, !visible && isOnline() && toolType != "survey")
    }

    /**
     * Enables or dims the actions that need the server (survey draft, submit and withdraw, comment,
     * edit), as the connection comes and goes.
     */
    fun setActionsEnabled(enabled: Boolean) {
        // Only the enabled state and alpha change here; visibility is set by render, renderSurvey
        // and setNodeActionsVisible, independently.
        for (action in listOf(saveDraftButton, submitButton, cancelSubmissionButton, addCommentButton, editButton)) {
            ViewUtils.setEnabledWithAlpha(action, enabled)
        }
    }

    /**
     * Part of the survey form answered (PageCallback from SurveyComponentView): the answers are
     * kept by SurveyAnswerStore; here only the submit buttons are enabled.
     */
    override fun onPageSelected(scrollPosition: Int) {
        // scrollPosition is not used; any answered page enables both buttons.
        ViewUtils.setEnabledWithAlpha(saveDraftButton, true)
        ViewUtils.setEnabledWithAlpha(submitButton, true)
    }

    override fun onPageChanged(adjustedTotal: Int) {
        // adjustedTotal is passed on but is not used.
        onPageSelected(adjustedTotal)
    }

    /**
     * False when the application is not an LBApplication, because getApplication then returns
     * null.
     */
    private fun isOnline(): Boolean = LBApplication.getApplication(context)?.isOnlineMode == true

    private fun loadNode(node: LocalNode) {
        // The application context and the online flag are read here on the main thread, so a
        // change of connection during the fetch does not switch branch.
        val appContext = context.applicationContext
        val online = isOnline()
        ViewUtils.setVisibleOrGone(tools_details_right_progress_bar, true)
        // Set before the task is queued, so the guard in setCurrentNode sees it at once.
        loadingNode = node
        // The worker is single-threaded and shared, so this fetch waits behind any earlier fetch
        // or action.
        worker.execute {
            try {
                if (online) {
                    val service = SurveyWebService.instance
                    // The return values are not used; render afterwards reads only the node's own
                    // fields.
                    when (node) {
                        is AnnouncementNode -> service.loadAnnouncement(node, false)
                        is VoteNode -> service.loadVote(node, false)
                        is SurveyNode -> service.submitSurvey(appContext, node, false)
                        else -> {}
                    }
                } else if (node is SurveyNode) {
                    node.restore(appContext)
                } else {
                    val stored = ToolsManager.getInstance(appContext).getCompleteJson(node.nodeId ?: "")
                    // An empty result means nothing is stored, and the node keeps the fields it
                    // had.
                    if (stored.isNotEmpty()) node.applyJson(JSONObject(stored))
                    // Runs whether or not a stored copy was found.
                    node.commentsJson?.let { node.parseFiles(it) }
                }
            } catch (e: Exception) {
                ViewUtils.logException(e)
            }
            mainHandler.post {
                // Cleared only for this node. Example: A's fetch starts, then B is chosen; when
                // A's post runs, loadingNode is B and stays B.
                if (loadingNode === node) loadingNode = null
                ViewUtils.setVisibleOrGone(tools_details_right_progress_bar, false)
                // Another node may have been chosen meanwhile.
                if (currentNode === node) render(node)
            }
        }
    }

    private fun render(node: LocalNode) {
        ViewUtils.setTextSafe(titleView, node.title)
        // Empty or null parts are dropped. Example: author "Admin" and changedText "edited" give
        // "Admin - edited"; with changedText "" only "Admin" remains.
        val info = listOfNotNull(node.author, node.changedText).filter { it.isNotEmpty() }.joinToString(" - ")
        ViewUtils.setTextOrHideVisibility(infoView, info)

        // Only announcements have a body; for polls and surveys the cast gives null and the body
        // is hidden.
        val body = (node as? AnnouncementNode)?.content
        if (body.isNullOrEmpty()) {
            ViewUtils.setVisibleOrGone(bodyView, false)
        } else {
            ViewUtils.setVisibleOrGone(bodyView, true)
            bodyView?.text = Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT)
        }

        // Both run for every node, with null for the other types, so they hide their sections.
        renderChoices(node as? VoteNode)
        renderSurvey(node as? SurveyNode)
        renderUploads(node.uploads)
        renderComments(node.files)
        // openEditTool reads the node from the button's tag.
        editButton?.tag = node
        // Visibility follows the connection at render time, and each finished fetch renders again.
        ViewUtils.setVisibleOrGone(editButton, isOnline())
        ViewUtils.setVisibleOrGone(addCommentButton, isOnline() && node !is SurveyNode)
    }

    /**
     * Choices of a poll with their share of the votes; while the user can vote a choice is a
     * button, and a cancel row follows when the vote can be withdrawn.
     */
    private fun renderChoices(vote: VoteNode?) {
        val layout = choicesLayout ?: return
        // Old rows are removed first, so switching from one poll to another leaves none of the
        // previous choices.
        layout.removeAllViews()
        ViewUtils.setVisibleOrGone(layout, vote != null)
        if (vote == null) return
        // Voting needs both the node's flag and an online connection; otherwise the rows are plain
        // text.
        val canVote = vote.isCanVote() && isOnline()
        for (choice in vote.getChoices() ?: ArrayList()) {
            // A choice with no percentage shows 0. Example: text "Yes" with 42.6 gives "Yes  43
            // %", since %.0f rounds.
            val percent = vote.getChoicePercent(choice.getId()) ?: 0f
            val row = TextView(context)
            row.text = String.format("%s  %.0f %%", choice.getText(), percent)
            row.setPadding(0, dp(8), 0, dp(8))
            if (canVote) {
                row.setTextColor(ViewUtils.getColorSafe(context, R.color.lbPrimaryColor))
                row.setOnClickListener { postVote(vote, choice.getId()) }
            }
            layout.addView(row)
        }
        val participation = TextView(context)
        // Drawn as getVotantCount, a slash, then getVoteCount, for example "12 / 30".
        participation.text = vote.getVotantCount().toString() + " / " + vote.getVoteCount()
        layout.addView(participation)
        // The cancel button is added below the count only when the node allows withdrawing and the
        // app is online.
        if (vote.isCanCancel() && isOnline()) {
            val cancel = Button(context)
            cancel.setText(R.string.CANCEL)
            cancel.setOnClickListener { cancelVote(vote) }
            layout.addView(cancel)
        }
    }

    private fun renderSurvey(survey: SurveyNode?) {
        // Unlike the other sections, this layout is not cleared; only the form rows inside it are
        // rebuilt.
        val layout = surveyLayout ?: return
        ViewUtils.setVisibleOrGone(layout, survey != null)
        if (survey == null) return
        val form = survey.getSurveyInfo()
        // Example: status "draft" with 40 answered gives "draft - 40 %".
        ViewUtils.setTextSafe(surveyStatusView, survey.getStatus() + " - " + survey.getPercentageAnswered() + " %")
        // Any status other than "closed" or "draft" takes the published colour.
        val statusColor = when (survey.getStatus()) {
            "closed" -> R.color.surveyClosed
            "draft" -> R.color.surveyDraft
            else -> R.color.surveyPublished
        }
        surveyStatusView?.setTextColor(ViewUtils.getColorSafe(context, statusColor))

        // The form rows sit between the status line and the buttons.
        val formLayout = layout.findViewById<LinearLayout>(R.id.tool_details_survey_form_linear_layout)
        formLayout?.removeAllViews()
        for (component in form?.components ?: ArrayList()) {
            val componentView = SurveyComponentView(context)
            // Passing this as the PageCallback routes answered pages to onPageSelected and
            // onPageChanged here; a node with no id passes "".
            componentView.bindComponent(component, this, survey.nodeId ?: "")
            formLayout?.addView(componentView)
        }
        // A null form counts as not closed; the status must also differ from "closed" and the app
        // must be online.
        val editable = isOnline() && form?.isClosed != true && survey.getStatus() != "closed"
        ViewUtils.setVisibleOrGone(saveDraftButton, editable)
        ViewUtils.setVisibleOrGone(submitButton, editable)
        // Withdraw shows only when editing is allowed and form?.userLastSid is non-empty; a null
        // form counts as empty.
        ViewUtils.setVisibleOrGone(cancelSubmissionButton, editable && !form?.userLastSid.isNullOrEmpty())
    }

    private fun renderUploads(uploads: ArrayList<MeetingFile>?) {
        val layout = uploadsLayout ?: return
        layout.removeAllViews()
        // The section is hidden when the list is null or empty.
        ViewUtils.setVisibleOrGone(layout, !uploads.isNullOrEmpty())
        for (file in uploads ?: ArrayList()) {
            val row = TextView(context)
            row.text = file.getTitle()
            row.setTextColor(ViewUtils.getColorSafe(context, R.color.lbPrimaryColor))
            row.setPadding(0, dp(6), 0, dp(6))
            // Opens the viewer only when an LB_Activity_Tabs hosts this view; otherwise the click
            // does nothing.
            row.setOnClickListener { findTabs()?.let { ViewerUtils.openFullViewer(it, file) } }
            layout.addView(row)
        }
    }

    private fun renderComments(comments: ArrayList<Comment>?) {
        val layout = commentsLayout ?: return
        // The comments section is never hidden; an empty or null list just leaves it empty.
        layout.removeAllViews()
        for (comment in comments ?: ArrayList()) {
            val row = TextView(context)
            // If comment.date cannot be read as a unix time string, the raw string is shown.
            val date = DateUtils.unixStringToDateOrNull(comment.date)
                ?.let { DateUtils.formatDateTimeShort(context, it) } ?: comment.date
            row.text = comment.author + " - " + date + "\n" + comment.content
            row.setPadding(0, dp(6), 0, dp(6))
            layout.addView(row)
        }
    }

    private fun onAddCommentClicked() {
        val node = currentNode ?: return
        // Without a shown node and its id, no comment window opens.
        val nid = node.nodeId ?: return
        // The post runs on the shared worker. On failure the dialog stays open and the error
        // dialog appears over it.
        ToolsManager.getInstance(context).showAddCommentWindow(nid, ResultCallback { dialog, toolNid, text ->
            worker.execute {
                val posted = SurveyWebService.instance.postComment(toolNid, text)
                mainHandler.post {
                    if (posted) {
                        dialog.dismiss()
                        // The reload happens only if the same node is still shown.
                        if (currentNode === node) loadNode(node)
                    } else {
                        showError()
                    }
                }
            }
        })
    }

    /**
     * POST api/app_service/vote/ {node_id, choice}, then the poll is read again.
     */
    private fun postVote(vote: VoteNode, choiceId: String) {
        // A poll with no id sends nothing and shows no progress.
        val nid = vote.nodeId ?: return
        runAndReload(vote) {
            // The body is {"node_id": nid, "choice": choiceId}.
            val body = JSONObject().put("node_id", nid).put("choice", choiceId)
            WebServiceClient.isSuccessful(
                WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Post, "api/app_service/vote/", body, false, false)
            )
        }
    }

    /**
     * DELETE api/app_service/vote/<nid>, then the poll is read again.
     */
    private fun cancelVote(vote: VoteNode) {
        val nid = vote.nodeId ?: return
        runAndReload(vote) {
            WebServiceClient.isSuccessful(
                WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Delete, "api/app_service/vote/$nid", null, false, false)
            )
        }
    }

    /**
     * Sends the stored answers, as a draft or as the submission.
     */
    private fun postSurvey(survey: SurveyNode, draft: Boolean) {
        runAndReload(survey) {
            // Draft and submit make the same postDraftSurvey call; only the flag given to
            // setOpened differs.
            survey.setOpened(draft)
            WebServiceClient.isSuccessful(SurveyWebService.instance.postDraftSurvey(survey))
        }
    }

    private fun confirmCancelSubmission(survey: SurveyNode) {
        // The request is queued only after the dialog runs this lambda.
        SurveyCancelDialog(context) {
            runAndReload(survey) { WebServiceClient.isSuccessful(SurveyWebService.instance.deleteSubmission(survey)) }
        }.show()
    }

    /**
     * The call runs on the worker and reports success; a thrown exception counts as failure.
     */
    private fun runAndReload(node: LocalNode, call: () -> Boolean) {
        ViewUtils.setVisibleOrGone(tools_details_right_progress_bar, true)
        worker.execute {
            val success = try {
                call()
            } catch (e: Exception) {
                ViewUtils.logException(e)
                false
            }
            mainHandler.post {
                ViewUtils.setVisibleOrGone(tools_details_right_progress_bar, false)
                if (!success) showError()
                // Reloads after failure too, so the panel shows what the server holds, but only if
                // the node is still shown.
                if (currentNode === node) loadNode(node)
            }
        }
    }

    private fun showError() {
        ViewUtils.showInfoDialog(context, context.getString(R.string.ERROR), context.getString(R.string.UNKNOWN_ERROR))
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; if that one is not an
     * LB_Activity_Tabs, it returns null without looking further.
     */
    private fun findTabs(): LB_Activity_Tabs? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current as? LB_Activity_Tabs
            current = current.baseContext
        }
        return null
    }

    /**
     * Truncates, not rounds. Example: 6 at density 2.625 is 15.75, which gives 15.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // One thread for all instances, so fetches and actions from different panels run one after
        // another.
        private val worker = Executors.newSingleThreadExecutor()
        // Posts here run on the main thread, where view updates and currentNode checks are made.
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
