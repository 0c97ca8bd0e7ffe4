package com.alsavio.LB_View_Managers

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.database.LBSQLiteManager
import app.meeting.DocumentItem
import app.session.LocalStorageManager
import app.util.MeetingViewUtils
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.Circle_Fill
import com.alsavio.R

/**
 * Agenda tree of a meeting: the top-level agenda points are the groups, the items below each point
 * (sub-points, documents, surveys, tasks) its children. Groups are ordered by weight and then by
 * agenda number; children keep the order of the agenda.
 *
 * A row shows the agenda point (number, title, description, time) and, when the item carries one,
 * its document (type icon, title, unread dot, sync circle) or survey, and a vote icon for an item
 * with a vote. With autoExpand off ("show documents" not chosen) children that are plain documents
 * are left out. The mini viewer tree highlights the document or survey that is open in it.
 * Offline, documents that are not stored on the device are dimmed.
 */
class MeetingTreeListViewAdapter(
    private val activity: Activity,
    agendaTree: HashMap<DocumentItem, ArrayList<DocumentItem>>?,
    private val isMiniViewer: Boolean,
    private val isOnline: Boolean,
    private val openedDocumentId: String,
    private val openedSurveyId: String
) : BaseExpandableListAdapter() {

    private val groups: List<DocumentItem>
    private val children: Map<DocumentItem, ArrayList<DocumentItem>>
    private var autoExpand = true
    /** Item of the row the user last clicked; its row keeps the highlight across rebinds. */
    private var highlightedItem: DocumentItem? = null
    private val sqLiteManager = LBSQLiteManager.getManager(activity)

    init {
        val tree = agendaTree ?: HashMap()
        groups = tree.keys.sortedWith(compareBy<DocumentItem> { it.index }.thenBy { it.numberHierarchy ?: "" })
        children = tree
    }

    fun getAutoExpand(): Boolean = autoExpand

    fun setAutoExpand(expand: Boolean) {
        autoExpand = expand
    }

    /**
     * Highlights the clicked row (its item is the row's tag) instead of the previous one.
     */
    fun setHighlightedView(view: View) {
        highlightedItem = view.tag as? DocumentItem
        notifyDataSetChanged()
    }

    /**
     * Group and child position of the item whose document has this file id, or null.
     */
    fun getIndex_and_pos_of_containerFile(fileId: String): IntArray? =
        findPosition { it.metadata?.document?.getFileId() == fileId }

    /**
     * Group and child position of the item whose survey has this node id, or null.
     */
    fun getIndex_and_pos_of_container_surveyNode(surveyId: String): IntArray? =
        findPosition { it.details?.node?.nodeId == surveyId }

    private fun findPosition(matches: (DocumentItem) -> Boolean): IntArray? {
        for ((groupIndex, group) in groups.withIndex()) {
            val visible = visibleChildren(group)
            for ((childIndex, child) in visible.withIndex()) {
                if (matches(child)) return intArrayOf(groupIndex, childIndex)
            }
            // A document on the agenda point itself selects the point's first row.
            if (matches(group)) return intArrayOf(groupIndex, 0)
        }
        return null
    }

    private fun visibleChildren(group: DocumentItem): List<DocumentItem> {
        val all = children[group] ?: return emptyList()
        if (autoExpand) return all
        return all.filter { it.metadata?.document == null }
    }

    override fun getGroupCount(): Int = groups.size

    override fun getChildrenCount(groupPosition: Int): Int = visibleChildren(groups[groupPosition]).size

    override fun getGroup(groupPosition: Int): DocumentItem = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): DocumentItem =
        visibleChildren(groups[groupPosition])[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long =
        groupPosition * 10000L + childPosition

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View =
        bindRow(getGroup(groupPosition), 0, convertView, parent)

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        val item = getChild(groupPosition, childPosition)
        // Sub-points sit one step in per level below the agenda point.
        val level = item.details?.sequence ?: item.placement?.position ?: 1
        return bindRow(item, level.coerceAtLeast(1), convertView, parent)
    }

    private fun bindRow(item: DocumentItem, level: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView
            ?: LayoutInflater.from(activity).inflate(R.layout.meeting_tree_row_layout, parent, false)
        val indent = (level * activity.resources.getDimension(R.dimen.padding)).toInt()
        row.setPaddingRelative(indent, row.paddingTop, row.paddingEnd, row.paddingBottom)

        bindCategory(row, item)
        bindDocument(row, item)
        bindVote(row, item)

        row.tag = item
        val highlighted = highlightedItem?.let { it === item } ?: isOpenInMiniViewer(item)
        styleRow(row, highlighted)
        return row
    }

    private fun bindCategory(row: View, item: DocumentItem) {
        val categoryLayout = row.findViewById<LinearLayout>(R.id.meeting_tree_category_linear_layout)
        val details = item.details
        val task = item.placement?.node
        val title = details?.name ?: task?.title
        ViewUtils.setVisibleOrGone(categoryLayout, !title.isNullOrEmpty())
        if (title.isNullOrEmpty()) return

        val numberView = row.findViewById<TextView>(R.id.meeting_tree_number_text_view)
        val titleView = row.findViewById<TextView>(R.id.meeting_tree_title_text_view)
        val descriptionView = row.findViewById<TextView>(R.id.meeting_tree_description_text_view)
        val timeView = row.findViewById<TextView>(R.id.meeting_tree_time_text_view)
        ViewUtils.setTextOrHideVisibility(numberView, item.numberHierarchy)
        ViewUtils.setTextSafe(titleView, title)
        val description = details?.description ?: ""
        // A task shows its due date where an agenda point shows its time.
        val time = details?.label ?: task?.dueDate ?: ""
        ViewUtils.setTextOrHideVisibility(descriptionView, description)
        ViewUtils.setTextOrHideVisibility(timeView, time)
        if (categoryLayout != null && descriptionView != null && timeView != null) {
            MeetingViewUtils.adjustCategoryWeights(categoryLayout, descriptionView, timeView, description, time)
        }
    }

    private fun bindDocument(row: View, item: DocumentItem) {
        val documentLayout = row.findViewById<LinearLayout>(R.id.meeting_tree_document_linear_layout)
        val typeImage = row.findViewById<ImageView>(R.id.documentation_document_type_image_view)
        val titleView = row.findViewById<TextView>(R.id.meeting_tree_document_title_text_view)
        val newDot = row.findViewById<View>(R.id.documentation_document_new_dot)
        val circleFill = row.findViewById<Circle_Fill>(R.id.circle_fill)

        val document = item.metadata?.document
        val survey = item.details?.node
        ViewUtils.setVisibleOrGone(documentLayout, document != null || survey != null)
        ViewUtils.setEnabledAndDimmed(row, false)

        if (document != null) {
            ViewUtils.setTextSafe(titleView, document.getTitle())
            typeImage?.let { ViewHelper.setDocumentIcon(it, document.getMimeType(), false) }
            ViewHelper.setSelectedState(titleView, document.getPreviewUrl(), newDot)
            if (circleFill != null && activity is FragmentActivity) {
                MeetingViewUtils.updateCircleFill(circleFill, item, activity, sqLiteManager)
            }
            if (!isOnline) {
                val stored = LocalStorageManager.fileExistsInFilesDir(activity, document.getFileId())
                ViewUtils.setEnabledAndDimmed(row, !stored)
            }
        } else if (survey != null) {
            ViewUtils.setTextSafe(titleView, survey.title)
            typeImage?.setImageDrawable(ViewUtils.getDrawableCompat(activity, R.drawable.survey))
            ViewUtils.setViewVisibility(newDot, if (survey.isNew == true) View.VISIBLE else View.INVISIBLE)
            ViewUtils.setViewVisibility(circleFill, View.INVISIBLE)
        }
    }

    private fun bindVote(row: View, item: DocumentItem) {
        val voteLayout = row.findViewById<LinearLayout>(R.id.vote_icon_linear_layout) ?: return
        val vote = item.details?.file ?: item.metadata?.parent
        if (vote == null || activity !is FragmentActivity) {
            ViewUtils.setVisibleOrGone(voteLayout, false)
            return
        }
        MeetingViewUtils.setupVoteIcon(activity, voteLayout, row.findViewById(R.id.vote_image_view), vote)
    }

    private fun isOpenInMiniViewer(item: DocumentItem): Boolean {
        if (!isMiniViewer) return false
        if (openedDocumentId.isNotEmpty() && item.metadata?.document?.getFileId() == openedDocumentId) return true
        return openedSurveyId.isNotEmpty() && item.details?.node?.nodeId == openedSurveyId
    }

    private fun styleRow(row: View, highlighted: Boolean) {
        row.setBackgroundColor(
            if (highlighted) ViewUtils.getColorSafe(activity, R.color.listSelectColor) else Color.TRANSPARENT
        )
        val titleColor = ViewUtils.getColorSafe(activity, if (highlighted) R.color.lbPrimaryColor else R.color.black)
        row.findViewById<TextView>(R.id.meeting_tree_document_title_text_view)?.setTextColor(titleColor)
    }
}
