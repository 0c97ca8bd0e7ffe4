/*
 * Shows the teams a note can be shared with as a list of String headers and DocumentGroup rows,
 * and keeps the tIds of the checked teams. Each row's check box is tagged with its item and
 * reports back here. onViewRemoved selects a team, or toggles every team from the ALL_TEAMS
 * header, and onViewAdded deselects. getView reads selectedTeamNames to draw each box and builds
 * an avatar stack from each team's matched members.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.LBCircularCheckBox
import com.alsavio.R
import app.callbacks.ListCallback
import app.callbacks.ViewListener
import app.meeting.DocumentGroup
import app.meeting.UserProfile
import app.util.ViewUtils
import app.util.ViewHelper

/**
 * teams mixes String headers and DocumentGroup items keyed by tId, and any other type makes
 * getView throw. Selection changes are reported through shareCallback.onListChanged.
 */
class ShareNoteTeamsAdapter(context: Context, private val teams: ArrayList<Any>, private val shareCallback: ListCallback) :
    ArrayAdapter<Any>(context, R.layout.new_design_share_note_row_layout, teams), ViewListener {

    private val rowLayoutId = R.layout.new_design_share_note_row_layout
    /**
     * Holds team tIds, not titles; it is changed in place and passed by reference on each
     * callback.
     */
    private var selectedTeamNames = ArrayList<String>()
    /**
     * Filled once from teams in init, so it is the fixed set that select-all and deselect-all work
     * against.
     */
    private val allTeamNames = ArrayList<String>()



    init {
        for (e in teams) {
            if (e is DocumentGroup) {
                allTeamNames.add(e.tId)
            }
        }
    }


    /** Returns the team's members whose uid appears in the team's uid list, each matched exactly once. */
    private fun getTeamMembers(team: DocumentGroup): ArrayList<UserProfile> {
        // A team with null uids yields an empty list, so its row shows 0 followed by the MEMBERS
        // text.
        val userIds = team.uids ?: return ArrayList()
        val memberList = ArrayList<UserProfile>()
        for (memberName in userIds) {
            try {
                // single throws when no member, or more than one member, has this uid; the catch
                // skips that uid, so the list can be shorter than uids.
                val member = team.members.single {it.getUid() == memberName }
                memberList.add(member)
            } catch (e: Exception) {
            }
        }

        return memberList
    }

    /**
     * Deselects a team by tId; unlike the header branch, this does not call notifyDataSetChanged,
     * so the ALL_TEAMS header keeps its drawn state until the list is next redrawn.
     */
    override fun onViewAdded(v: View) {
        val comp = v.tag
        if (comp is DocumentGroup) {
            val team = (v.tag as DocumentGroup)
            if (selectedTeamNames.contains(team.tId)) selectedTeamNames.remove(team.tId)
        } else if (comp is String) {

            // Removes every team's tId, so a header tap on this path clears the whole selection;
            // === matches only the same String instance that getString returns.
            if (comp === context.resources.getString(R.string.ALL_TEAMS)) {
                for (e in teams) {
                    if (e is DocumentGroup) {
                        selectedTeamNames.remove(e.tId)
                    }
                }
            }

            notifyDataSetChanged()
        }
        shareCallback.onListChanged(selectedTeamNames)
    }

    /**
     * Returns true when every tId collected at construction is selected, and also returns true for
     * a list with no teams.
     */
    fun areAllTeamsSelected(): Boolean {
        for (teamName in allTeamNames) {
            if (teamName != null) {
                if (!selectedTeamNames.contains(teamName)) return false
            }
        }
        return true
    }


    /**
     * Inflates a new row on each call without reusing convertView; headers get the header layout
     * and teams get the shared row layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = teams[position]
        if (item is String) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = inflater.inflate(R.layout.share_note_list_header, parent, false)

            val headerTxtTv = rowView.findViewById<AppCompatTextView>(R.id.shareListHeaderTextView)

            val checkBox = rowView.findViewById<LBCircularCheckBox>(R.id.circularCheckBox)
            ViewUtils.setViewTag(checkBox, item)
            checkBox.setCallback(this)

            var checkBoxState = false
            // Only the ALL_TEAMS header reflects the selection; any other header is drawn
            // unchecked.
            if (item === context.resources.getString(R.string.ALL_TEAMS)) {
                checkBoxState = areAllTeamsSelected()
            }
            checkBox.setViewState(checkBoxState)
            ViewUtils.setTextSafe(headerTxtTv, item)

            return rowView

        } else if (item is DocumentGroup) {

            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = inflater.inflate(rowLayoutId, parent, false)

            val userImageView =
                rowView.findViewById<Circular_Image_View>(R.id.member_circular_rounded_image_view)
            val emailtv = rowView.findViewById<TextView>(R.id.member_name_text_view)
            val jobtv = rowView.findViewById<TextView>(R.id.member_job_text_view)

            val containerFl = rowView.findViewById<LinearLayout>(R.id.frameLayoutContainer)
            val stackMembersLl =
                rowView.findViewById<FrameLayout>(R.id.testFrameLayoutMembers)

            val profile = item
            val checkBox = rowView.findViewById<LBCircularCheckBox>(R.id.circularCheckBox)
            ViewUtils.setViewTag(checkBox, item)
            checkBox.setCallback(this)

            // Team rows show the member container and avatar stack and hide the single avatar that
            // member rows use.
            ViewUtils.setViewVisibility(containerFl, View.VISIBLE)
            ViewUtils.setViewVisibility(stackMembersLl, View.VISIBLE)
            ViewUtils.setViewVisibility(userImageView, View.GONE)
            ViewUtils.setTextSafe(emailtv, profile.title)
            jobtv.visibility = View.VISIBLE
            checkBox.setViewState(selectedTeamNames.contains(profile.tId))

            val memberList = getTeamMembers(profile)
            // The count and the MEMBERS string are joined with no separator, so a team with 3
            // matched members shows 3 followed directly by that string.
            jobtv.text = memberList.size.toString() + context.getString(R.string.MEMBERS)
            // Draws the matched members into stackMembersLl at the member_rounded_image_view_dim
            // size, which toInt truncates from float.
            ViewHelper.showMemberStack(context, stackMembersLl, memberList, context.resources.getDimension(R.dimen.member_rounded_image_view_dim).toInt(), null, true)
            return rowView
        }

        // Items that are neither String nor DocumentGroup end here and throw.
        throw NullPointerException()
    }

    override fun onViewRemoved(v: View) {
        val comp = v.tag
        if (comp is DocumentGroup) {
            val profile = (v.tag as DocumentGroup)
            // Adds the team's tId once, skipping duplicates; as in onViewAdded, no redraw is
            // requested for this branch.
            if (!selectedTeamNames.contains(profile.tId)) {
                selectedTeamNames.add(profile.tId)
            }
        } else if (comp is String) {
            if (comp === context.resources.getString(R.string.ALL_TEAMS)) {
                val currentState = areAllTeamsSelected()
                // Example: with teams X and Y and selection [X], the current state is false, so Y
                // is added, giving [X, Y]; the next tap finds all teams selected, and removeAll
                // leaves [].
                if (!currentState) {
                    for (listMember in teams) {
                        if (listMember is DocumentGroup) {
                            if (!selectedTeamNames.contains(listMember.tId)) {
                                selectedTeamNames.add(listMember.tId)
                            }
                        }
                    }
                } else {
                    selectedTeamNames.removeAll(allTeamNames)
                }
                // Stores the new all-checked state as the header view's tag.
                ViewUtils.setViewTag(v, !currentState)
            }

            notifyDataSetChanged()

        }

        // Called after every callback, even when the tag matched neither type and nothing changed.
        shareCallback.onListChanged(selectedTeamNames)
    }

}
