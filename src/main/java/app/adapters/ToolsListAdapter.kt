/*
 * Displays a mixed list of announcements, votes, surveys, file documents and search results as
 * rows of one layout, and tracks which row is highlighted. getView converts a SearchResult into
 * its node through SearchResult.Companion.createItem, decides highlighting, then passes the node
 * to the bind method for its type. selectedObject and selectedHolder are shared by getView,
 * onRowClick and setSelectedObject: the object decides which row is matched as rows are drawn, and
 * the holder is what gets reset when the selection moves. On a tablet with nothing selected, the
 * first row drawn at position 0 is auto-selected once.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.meeting.FileDocument
import app.meeting.SearchResult
import app.node.AnnouncementNode
import app.node.LocalNode
import app.node.SurveyNode
import app.node.VoteNode
import app.util.ViewUtils
import app.util.MeetingViewUtils
import app.util.ToolListUtils
import app.util.ViewHelper
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.CustomSlidingPanel
import com.alsavio.R

/**
 * slidingPanel may be null, and then a row click does not collapse anything.
 */
class ToolsListAdapter(context: Context, private val list: ArrayList<*>, private val onlyFirstVisible: Boolean, private var selectedObject: Any?, private val slidingPanel: CustomSlidingPanel?) : ArrayAdapter<Any>(context, R.layout.tools_list_views_row_layout, list as List<Any>) {

    /**
     * Set once the first-row auto-selection has run, so it happens at most once per adapter
     * instance even though getView is called many times for position 0.
     */
    private var autoSelectDone = false

    private val rowLayoutRes: Int
        get() = R.layout.tools_list_views_row_layout
    /**
     * Holder of the currently highlighted row. It is reset before another row takes the highlight.
     */
    var selectedHolder: ViewHolder? = null
    /**
     * Caches a row's child views after one lookup and is stored in the row's tag, so a recycled
     * row can skip findViewById.
     */
    class ViewHolder {
        var titleView: TextView? = null
        var dateView: TextView? = null
        var newDotView: View? = null
        var mimeImageView: ImageView? = null
        var orangeFlagView: View? = null
        var groupTitleView: TextView? = null
        var relatedMeetingsIcon: ImageView? = null
        var detailsLayout: LinearLayout? = null
        var surveyDateView: TextView? = null
        var statusView: TextView? = null
        var rateProgress: ProgressBar? = null
        var rateTextView: TextView? = null
    }

    /**
     * The flag view is passed the new-dot view by getView, so for documents that dot shows
     * sharing: it is visible when isShared() gives true, matched without regard to case.
     */
    private fun bindDocument(document: FileDocument, title: TextView?, date: TextView?, flag: View?) {
        ViewUtils.setTextSafe(title, document.title)
        ViewUtils.setTextSafe(date, document.subtitle)
        ViewUtils.setViewVisibility(flag, if (ViewUtils.equalsIgnoreCase(document.isShared().toString(), "true")) View.VISIBLE else View.INVISIBLE)
    }

    private fun bindSurvey(survey: SurveyNode, holder: ViewHolder) {
        ViewUtils.setViewVisibility(holder.dateView, View.GONE)
        ViewUtils.setViewVisibility(holder.detailsLayout, View.VISIBLE)
        ViewUtils.setTextSafe(holder.titleView, survey.title)
        ViewUtils.setTextSafe(holder.surveyDateView, survey.changedText)
        ViewUtils.setTextSafe(holder.statusView, survey.getStatus())
        // An unknown status, such as "archived", is shown with the text "draft" and the draft
        // colour, so only three labels ever appear.
        when (survey.getStatus()) {
            "published" -> holder.statusView?.setBackgroundColor(context.getColor(R.color.surveyPublished))
            "closed" -> holder.statusView?.setBackgroundColor(context.getColor(R.color.surveyClosed))
            "draft" -> holder.statusView?.setBackgroundColor(context.getColor(R.color.surveyDraft))
            else -> {
                ViewUtils.setTextSafe(holder.statusView, "draft")
                holder.statusView?.setBackgroundColor(context.getColor(R.color.surveyDraft))
            }
        }
        // The bar and the text use the same number: an answered share of 40 gives progress 40 and
        // the text "40%".
        ViewUtils.setProgressSafe(holder.rateProgress, survey.getPercentageAnswered())
        ViewUtils.setTextSafe(holder.rateTextView, survey.getPercentageAnswered().toString() + "%")
        bindMeetingLink(survey.getRelatedEntityId(), survey.getRelatedEntityType(), holder.relatedMeetingsIcon)
        // isNew is compared with true, so a null value hides the dot just as false does.
        if (survey.isNew == true) {
            ViewUtils.setViewVisibility(holder.newDotView, View.VISIBLE)
        } else {
            ViewUtils.setViewVisibility(holder.newDotView, View.INVISIBLE)
        }
    }

    private fun bindVote(vote: VoteNode, title: TextView?, date: TextView?, flag: View?, icon: ImageView?) {
        ViewUtils.setTextSafe(title, vote.title)
        ViewUtils.setTextSafe(date, vote.changedText)
        // The meeting icon appears only when the entity type is exactly
        // "meeting".
        bindMeetingLink(vote.getRelatedEntityId(), vote.getRelatedEntityType(), icon)
        ViewUtils.setViewVisibility(flag, if (vote.isNew == true) View.VISIBLE else View.INVISIBLE)
    }

    private fun bindMeetingLink(entityId: String?, entityType: String?, view: ImageView?) {
        // An id that is null or empty also hides the icon, even when the type is "meeting".
        if (entityId.isNullOrEmpty() || !("meeting" == entityType)) {
            ViewUtils.setViewVisibility(view, View.GONE)
        } else {
            ViewUtils.setViewVisibility(view, View.VISIBLE)
            // The click only acts when the adapter's context is an LB_Activity_Tabs, and it opens
            // the captured entityId; any other context makes the click do nothing.
            view?.setOnClickListener { v ->
                if (context is LB_Activity_Tabs) {
                    MeetingViewUtils.refreshMeetingFragment(context as LB_Activity_Tabs, entityId)
                }
            }
        }
    }

    private fun bindAnnouncement(announcement: LocalNode, title: TextView?, date: TextView?, flag: View?) {
        ViewUtils.setTextSafe(title, announcement.title)
        ViewUtils.setTextSafe(date, announcement.changedText)
        ViewUtils.setViewVisibility(flag, if (announcement.isNew == true) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Run in this order: store the new object (which resets the old highlighted holder), reset
     * selectedHolder again, then take the clicked row's holder and mark it. The cast assumes the
     * row was built by getView and so carries a ViewHolder tag.
     */
    fun onRowClick(clickedView: View, position: Int) {
        val item = getItem(position)
        if (item != null) {
            setSelectedObject(item)
        }
        ToolListUtils.resetToolViewHolder(context, selectedHolder)
        selectedHolder = clickedView.tag as ViewHolder
        ToolListUtils.markToolRowAsNew(context, clickedView)
        if (slidingPanel != null) {
            slidingPanel.collapse()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            val minflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = minflater.inflate(rowLayoutRes, parent, false)
            holder = ViewHolder()
            holder.titleView = convertView.findViewById<View>(R.id.tools_title_text_view) as TextView
            holder.dateView = convertView.findViewById<View>(R.id.tool_date_text_view) as TextView
            holder.newDotView = convertView.findViewById(R.id.tools_list_new_dot)
            holder.mimeImageView = convertView.findViewById<View>(R.id.tool_mime_image_view) as ImageView
            holder.orangeFlagView = convertView.findViewById(R.id.tool_list_orange_flag_view)
            holder.groupTitleView = convertView.findViewById<View>(R.id.group_title_text_view) as TextView
            holder.relatedMeetingsIcon = convertView.findViewById<View>(R.id.related_meetings) as ImageView
            holder.detailsLayout = convertView.findViewById<View>(R.id.survey_tool_row_details) as LinearLayout
            holder.surveyDateView = convertView.findViewById<View>(R.id.survey_date_text_view) as TextView
            holder.statusView = convertView.findViewById<View>(R.id.survey_status_text_view) as TextView
            holder.rateProgress = convertView.findViewById<View>(R.id.survey_rate) as ProgressBar
            holder.rateTextView = convertView.findViewById<View>(R.id.survey_rate_text) as TextView
            convertView.tag = holder
        } else {
            // A recycled view without a ViewHolder tag is not bound; an empty View is returned in
            // its place.
            holder = convertView.tag as? ViewHolder ?: return View(context)
        }

        // reset view
        ToolListUtils.resetToolViewHolder(context, holder)

        // show or hide Mime image
        ViewUtils.setVisibleOrGone(holder.mimeImageView, onlyFirstVisible)

        // A null entry produces an empty placeholder View instead of a bound row.
        val item = (list as ArrayList<*>)[position] ?: return View(context)
        // Only SearchResult items supply a group header; for any other item this stays empty and
        // the header is hidden.
        var groupTitle = ""
        var node: Any? = item
        val searchResults: SearchResult.Companion = SearchResult.Companion
        if (item is SearchResult) {
            val sr = item as SearchResult
            groupTitle = sr.groupTitle
            node = searchResults.createItem(context, sr)
            // A search result that createItem cannot turn into a node gives an empty View.
            if (node == null) return View(context)
        }

        // select current position
        if (selectedObject != null) {

            if (node is SearchResult) {
                node = searchResults.createItem(context, node)
            }

            // The converted selection is written back, so later rows compare against the node and
            // not the SearchResult.
            if (selectedObject is SearchResult) {
                selectedObject = searchResults.createItem(context, selectedObject as SearchResult)
            }

            // Rows match by id without regard to case, and only LocalNode with LocalNode or
            // FileDocument with FileDocument: nodeId "Ab1" matches "ab1", while a LocalNode never
            // matches a FileDocument.
            if (node != null && selectedObject != null && ((node is LocalNode && selectedObject is LocalNode && ViewUtils.equalsIgnoreCase((selectedObject as LocalNode).nodeId, node.nodeId)) ||
                            (node is FileDocument && selectedObject is FileDocument && ViewUtils.equalsIgnoreCase((selectedObject as FileDocument).fileId, node.fileId)))) {
                ToolListUtils.markToolViewHolderAsNew(context, holder)
                selectedHolder = holder
            }
        } else if (!autoSelectDone && position == 0 && ViewUtils.isTabletContext(context)) {
            autoSelectDone = true
            ToolListUtils.markToolViewHolderAsNew(context, holder)
            selectedHolder = holder
            selectedObject = node
        }

        // Group | Content item
        if (ViewUtils.isNullOrEmpty(groupTitle)) {
            ViewUtils.setVisibleOrGone(holder.groupTitleView, false)
        } else {
            ViewUtils.setViewVisibility(holder.groupTitleView, View.VISIBLE)
            ViewUtils.setTextSafe(holder.groupTitleView, groupTitle)
        }

        // The checks run in this order, and a node of none of these types keeps only the reset
        // state and the group header.
        if (node is AnnouncementNode) {
            ViewUtils.setImageDrawableSafe(holder.mimeImageView, ViewUtils.getDrawableCompat(context, R.drawable.announcement))
            bindAnnouncement(node as LocalNode, holder.titleView, holder.dateView, holder.newDotView)
        } else if (node is VoteNode) {
            val vote = node
            ViewUtils.setImageDrawableSafe(holder.mimeImageView, ViewUtils.getDrawableCompat(context, R.drawable.vote_active))
            bindVote(vote, holder.titleView, holder.dateView, holder.newDotView, holder.relatedMeetingsIcon)
        } else if (node is SurveyNode) {
            val survey = node
            ViewUtils.setImageDrawableSafe(holder.mimeImageView, ViewUtils.getDrawableCompat(context, R.drawable.survey))
            bindSurvey(survey, holder)
        } else if (node is FileDocument) {
            // position == 0 is passed to setDocumentIcon, so the first row may get a different
            // document icon.
            holder.mimeImageView?.let { ViewHelper.setDocumentIcon(it, node.mimeType, position == 0) }
            bindDocument(node, holder.titleView, holder.dateView, holder.newDotView)
        }

        return convertView
    }

    /**
     * Only clears the old holder through resetToolViewHolder and does not redraw the list; the new
     * object is highlighted when getView next draws its row.
     */
    fun setSelectedObject(selectedObject: Any) {
        this.selectedObject = selectedObject
        ToolListUtils.resetToolViewHolder(context, selectedHolder)
    }
}
