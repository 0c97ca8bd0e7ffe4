/*
 * Shows a single vote either as its list of choices or as its results, and passes the user's post
 * or cancel action to a VoteCallback. bindVote or updateVote stores the Vote and calls
 * updateVoteState, which picks the panel from the vote's icon and from whether results exist.
 * Either panel then refreshes the post and cancel buttons and the offline sync date. The choice
 * adapter receives this view as its ViewListener. The onViewRemoved and onViewAdded callbacks
 * track the one selected checkbox, and onPostClick reads that checkbox to submit the chosen choice
 * id.
 */
package com.alsavio.LB_Custom_Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.adapters.VoteChoiceAdapter
import app.adapters.VoteResultsAdapter
import app.callbacks.VoteCallback
import app.callbacks.ViewListener
import app.meeting.Vote
import app.util.ViewUtils
import app.util.DateUtils
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

class VoteView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ViewListener {
    private var vote: Vote? = null
    private var voteActionHandler: VoteCallback? = null
    private var resultsListView: ListView? = null
    private var choicesListView: ListView? = null
    private var resultsNotAvailableTextView: TextView? = null
    private var resultsLayout: LinearLayout? = null
    private var choicesLayout: LinearLayout? = null
    private var participationRateTextView: TextView? = null
    private var postButton: Button? = null
    private var cancelButton: Button? = null
    private var offlineDateSyncTextView: TextView? = null
    private var proxyVotesTextView: TextView? = null
    /**
     * Checkbox of the currently picked choice, or null when none is picked; onPostClick reads the
     * Vote.Choice from its tag.
     */
    private var selectedCheckBox: LBCircularCheckBox? = null
    /**
     * Every adapter, application lookup and date format goes through this context. While it is
     * null, no adapter is set, no offline date is shown and both buttons stay hidden.
     */
    private var hostContext: Context? = null

    init {
        setCustomView(context)
    }

    private fun setCustomView(ctx: Context) {
        // Inflates into this layout itself, so each findViewById below searches the inflated
        // children.
        inflate(context, R.layout.vote_view_layout, this)
        hostContext = ctx
        offlineDateSyncTextView = findViewById(R.id.offline_vote_date_sync_text_view)
        resultsNotAvailableTextView = findViewById(R.id.results_not_available_yet_text_view)
        participationRateTextView = findViewById(R.id.vote_results_info_text_view)
        choicesLayout = findViewById(R.id.show_choices_linear_layout)
        resultsLayout = findViewById(R.id.show_vote_results_pie_chart_linear_layout)
        cancelButton = findViewById<Button>(R.id.cancel_vote_button)?.apply {
            setOnClickListener { onCancelClick(it) }
        }
        postButton = findViewById<Button>(R.id.post_vote_button)?.apply {
            setOnClickListener { onPostClick(it) }
        }
        choicesListView = findViewById<ListView>(R.id.vote_choices_list_view)?.apply {
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onChoiceItemClick(parent, view, position, id)
            }
        }
        resultsListView = findViewById(R.id.vote_results_list_view)
        proxyVotesTextView = findViewById(R.id.proxy_votes)
    }

    private fun onChoiceItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (view as? RelativeLayout)?.let {
            // A tap anywhere on a choice row is forwarded to that row's checkbox as a click. Rows
            // whose root view is not a RelativeLayout are ignored.
            it.findViewById<LBCircularCheckBox>(R.id.checkbox).performClick()
        }
    }

    private fun setupChoicesAdapter() {
        // Nothing is assigned when the vote is null or has no choices, which leaves any earlier
        // adapter in place.
        vote?.takeIf { ViewUtils.isNotEmpty(it.getChoices()) }?.let { vote ->
            choicesListView?.adapter =
                hostContext?.let { VoteChoiceAdapter(it, vote.getChoices(), this) }
        }
    }

    private fun setVote(vote: Vote?) {
        this.vote = vote
    }

    /**
     * Every call first deselects the stored checkbox. If v is a checkbox, it becomes the new
     * selection and posting is enabled, so at most one choice stays selected.
     */
    override fun onViewRemoved(v: View) {
        selectedCheckBox?.deselect()
        (v as? LBCircularCheckBox)?.let {
            selectedCheckBox = it
            ViewUtils.setEnabledWithAlpha(postButton, true)
        }
    }

    override fun onViewAdded(v: View) {
        selectedCheckBox?.let {
            // Only the stored checkbox clears the selection; any other view passed here changes
            // nothing. Clearing also disables posting again.
            if (it == v as? LBCircularCheckBox) {
                ViewUtils.setEnabledWithAlpha(postButton, false)
                selectedCheckBox = null
            }
        }
    }

    private fun onPostClick(v: View?) {
        selectedCheckBox?.let { checkbox ->
            (checkbox.tag as? Vote.Choice)?.let { choice ->
                val idStr = choice.getId()
                // Choice ids are strings, and only an integer id such as "3" is sent, as 3. A
                // non-integer id, a missing vote or a missing handler makes the click do nothing.
                if (ViewUtils.isInteger(idStr)) {
                    vote?.let { vote ->
                        voteActionHandler?.let { handler ->
                            val id = Integer.valueOf(idStr)
                            handler.onVoteChanged(vote, this, id)
                        }
                    }
                }
            }
        }
    }

    private fun onCancelClick(v: View?) {
        // Cancel only notifies the handler through onVoteUp and leaves this view unchanged.
        vote?.let { vote ->
            voteActionHandler?.onVoteUp(vote, this)
        }
    }

    /**
     * Stores the handler used by post and cancel, then renders the vote. updateVote renders a new
     * vote but keeps the handler bound here.
     */
    fun bindVote(vote: Vote, handler: VoteCallback?) {
        this.vote = vote
        voteActionHandler = handler
        setVote(vote)
        updateVoteState()
    }

    fun updateVote(vote: Vote) {
        setVote(vote)
        updateVoteState()
    }

    private fun updateVoteState() {
        val oVote = vote
        val iconState = oVote?.getIcon()
        val hasResults = oVote != null && oVote.hasResults()
        // IconCheck always shows the results panel, with a not-yet-available message when no
        // results exist. IconQuestionMark always shows the choices. Any other icon, or a null
        // vote, shows results only when they exist.
        when (iconState) {
            Vote.VoteIcon.IconCheck -> {
                showResults(hasResults)
            }
            Vote.VoteIcon.IconQuestionMark -> {
                showChoices()
            }
            else -> {
                if (hasResults)
                    showResults(true)
                else
                    showChoices()
            }
        }
    }

    private fun showResults(hasResults: Boolean) {
        ViewUtils.setVisibleOrGone(choicesLayout, false)
        ViewUtils.setVisibleOrGone(resultsLayout, true)
        if (hasResults) {
            ViewUtils.setVisibleOrGone(resultsNotAvailableTextView, false)
            setVoteInfoParticipationRate(true)
            resultsListView?.adapter = hostContext?.let {
                val oVote = vote
                if (oVote != null)
                    // A null getResults becomes an empty list, so the adapter is still created.
                    VoteResultsAdapter(it, oVote.getResults() ?: ArrayList(), oVote)
                else
                    null
            }
        } else {
            ViewUtils.setVisibleOrGone(resultsNotAvailableTextView, true)
            setVoteInfoParticipationRate(false)
            // The message joins the results-later text, the ends-on text and the end date;
            // applyBoldSpan is then given the date text to mark within it.
            val txt = "${resources.getString(R.string.VOTE_RESULTS_AVAILABLE_LATER)} " +
                    resources.getString(R.string.VOTE_ENDS_ON) + " : ${vote?.getEndDate()}"
            val dateString = vote?.getEndDate() ?: ""

            ViewUtils.setSpannableText(
                    resultsNotAvailableTextView,
                    ViewUtils.applyBoldSpan(txt, dateString)
            )
        }
        // Post and cancel visibility come from canVote, canCancel and the online mode after the
        // panel switch.
        updatePostButton()
        updateCancelButton()
        updateOfflineDate()
    }

    private fun showChoices() {
        setupChoicesAdapter()
        ViewUtils.setVisibleOrGone(choicesLayout, true)
        ViewUtils.setVisibleOrGone(resultsLayout, false)
        // Disables posting until a choice is picked; updatePostButton below only decides whether
        // the button is shown.
        ViewUtils.setEnabledWithAlpha(postButton, false)
        updateProxyText()
        updatePostButton()
        updateCancelButton()
        updateOfflineDate()
    }

    private fun updateOfflineDate() {
        val connectionMode = hostContext?.let { LBApplication.getApplication(it)?.loginStatus }
        // The sync line is shown only in offline mode. A missing lastSync is formatted as 0, the
        // Unix epoch.
        if (connectionMode == CountryContacts.ConnectionMode.ModeOffline) {
            ViewUtils.setVisibleOrGone(offlineDateSyncTextView, true)
            hostContext?.let { ctx ->
                val lastSync = LBApplication.getApplication(ctx)?.documentRepository?.lastSync
                val syncDateString = hostContext?.let { DateUtils.formatUnixDateTime(it, lastSync ?: 0L) }
                ViewUtils.setTextSafe(
                        offlineDateSyncTextView,
                        "${resources.getString(R.string.RESULTS_AT_DATE)} $syncDateString"
                )
            }
        }

    }

    private fun setVoteInfoParticipationRate(visible: Boolean) {
        ViewUtils.setVisibleOrGone(participationRateTextView, visible)
        if (visible) {
            val votePercent = vote?.votePercentage?.toInt()
            ViewUtils.setTextSafe(
                    participationRateTextView,
                    "${resources.getString(R.string.PARTICIPATION_RATE)} $votePercent%"
            )
        }
    }

    private fun updatePostButton() {
        val enabled = vote?.canVote() ?: false
        setButtonEnabled(postButton, enabled)
    }

    private fun updateCancelButton() {
        val enabled = vote?.canCancel() ?: false
        setButtonEnabled(cancelButton, enabled)
    }

    private fun updateProxyText() {
        vote?.let { oVote ->
            val proxyReceived = oVote.getProxyReceived()
            val proxyGiven = oVote.getProxyGiven()
            val receivedNotEmpty = proxyReceived?.isNotEmpty() ?: false
            // Received proxies count only when their list is non-empty, while a given proxy counts
            // whenever it is non-null.
            val givenNotEmpty = proxyGiven != null
            val hasProxyInfos = receivedNotEmpty || givenNotEmpty
            proxyVotesTextView?.visibility = if (hasProxyInfos) View.VISIBLE else View.GONE
            if (receivedNotEmpty) {
                proxyVotesTextView?.apply {
                    val res = this@VoteView.context.resources
                    // More than one received proxy shows only the count; exactly one shows that
                    // proxy's username and localized date.
                    text = if (proxyReceived!!.size > 1) {
                        res.getString(R.string.PROXIES_RECEIVED, "${proxyReceived.size}")
                    } else
                        res.getString(R.string.PROXY_RECEIVED, proxyReceived[0]?.username,
                                DateUtils.formatDateLocalized(DateUtils.unixStringToDate(proxyReceived[0]?.date
                                        ?: "")))
                }
            }
            // This text is written after the received text, so when both kinds exist, the
            // given-proxy text is the one displayed.
            if (givenNotEmpty) {
                proxyVotesTextView?.apply {
                    text = this@VoteView.context.resources.getString(
                            R.string.PROXY_GIVEN,
                            proxyGiven?.username,
                            DateUtils.formatDateLocalized(DateUtils.unixStringToDate(proxyGiven?.date ?: ""))
                    )
                }
            }
        }
    }

    private fun setButtonEnabled(button: Button?, enabled: Boolean) {
        val mode = hostContext?.let { LBApplication.getApplication(it)?.isOnlineMode }
        // Sets visibility, not enablement: the button is shown only when the app reports online
        // mode and enabled is true. An unknown mode counts as offline, so a vote with canVote true
        // still hides the post button while offline.
        ViewUtils.setVisibleOrGone(button, mode ?: false && enabled)
    }
}
