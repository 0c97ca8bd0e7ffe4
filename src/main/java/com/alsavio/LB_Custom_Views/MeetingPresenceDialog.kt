/*
 * Builds a dialog with no title that lists meeting participants grouped by attendance state. The
 * constructor flattens the five participant groups of an Attendance into one list. Each group is
 * preceded by a String header that carries the group's count, and the list goes to the inner
 * adapter. The adapter tells the two kinds of entries apart by type: a String becomes a category
 * header row, and a Participant becomes a member row with avatar, name and status.
 */
package com.alsavio.LB_Custom_Views

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.meeting.Attendance
import app.meeting.Participant
import app.util.ViewUtils
import com.alsavio.R

class MeetingPresenceDialog(context: Context, attendance: Attendance?) : Dialog(context) {
    init {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.meeting_presence_dialog_layout, null)
        setContentView(view)
        // With a null attendance the layout is still shown, but the list gets no adapter and stays
        // empty.
        if (attendance != null) {
            val listView = view.findViewById<ListView>(R.id.meeting_member_presence_list_view)
            // Holds both Strings and Participants, hence Any; the order of the adds below fixes
            // the on-screen order.
            var presenceList = ArrayList<Any>()
            // Each label is the localized title plus the group size in parentheses, so three
            // present participants give the present title followed by " (3)". A null group counts
            // as 0, and its header is still added.
            val presentLabel = context.resources.getString(R.string.QUORUM_PRESENTS) + " (" + (attendance.presentParticipants?.size ?: 0) + ")"
            val remoteLabel = context.resources.getString(R.string.QUORUM_SET_CONF_CALL) + " (" + (attendance.remoteParticipants?.size ?: 0) + ")"
            val absentLabel = context.resources.getString(R.string.QUORUM_ABSENTS) + " (" + (attendance.absentParticipants?.size ?: 0) + ")"
            val unconfirmedLabel = context.resources.getString(R.string.QUORUM_NOT_CONFIRMED) + " (" + (attendance.unconfirmedParticipants?.size ?: 0) + ")"
            val delegateLabel = context.resources.getString(R.string.QUORUM_SET_DELEGATE) + " (" + (attendance.delegateParticipants?.size ?: 0) + ")"
            // The sequence is present, remote, absent, unconfirmed, delegate, with each header
            // directly followed by its members.
            presenceList.add(presentLabel)
            attendance.presentParticipants?.let { presenceList.addAll(it) }
            presenceList.add(remoteLabel)
            attendance.remoteParticipants?.let { presenceList.addAll(it) }
            presenceList.add(absentLabel)
            attendance.absentParticipants?.let { presenceList.addAll(it) }
            presenceList.add(unconfirmedLabel)
            attendance.unconfirmedParticipants?.let { presenceList.addAll(it) }
            presenceList.add(delegateLabel)
            attendance.delegateParticipants?.let { presenceList.addAll(it) }

            listView.adapter = MeetingPresenceAdapter(context, presenceList)
        }
    }

    /**
     * The list given to ArrayAdapter is the same items list that getView reads by position, so
     * positions line up with the headers and members built above.
     */
    private inner class MeetingPresenceAdapter(private val context: Context, private val items: ArrayList<Any>) : ArrayAdapter<Any>(context, R.layout.meeting_member_list_view_row_layout, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val controlsInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // A fresh row is inflated on every call and convertView is not reused, so each row
            // starts from the layout's default visibilities before they are toggled below.
            val rowView = controlsInflater.inflate(R.layout.meeting_member_list_view_row_layout, parent, false)

            val header = rowView.findViewById<LinearLayout>(R.id.member_presence_category)
            val member = rowView.findViewById<LinearLayout>(R.id.member_presence_linear_layout)
            val item = items[position]
            // An item that is neither a String nor a Participant falls through, and the inflated
            // row is returned untouched.
            when (item) {
                is String -> {
                    ViewUtils.setViewVisibility(header, View.VISIBLE)
                    ViewUtils.setViewVisibility(member, View.GONE)
                    ViewUtils.setTextSafe(rowView.findViewById<TextView>(R.id.member_meeting_category_title_text_view), item)
                }
                is Participant -> {
                    ViewUtils.setViewVisibility(header, View.GONE)
                    ViewUtils.setViewVisibility(member, View.VISIBLE)
                    val memberName = rowView.findViewById<TextView>(R.id.member_name_text_view)
                    val memberJob = rowView.findViewById<TextView>(R.id.member_job_text_view)
                    val profile = rowView.findViewById<Circular_Image_View>(R.id.member_circular_rounded_image_view)
                    // The border width is half the circular_image_view_width dimension, which
                    // getDimension returns in pixels.
                    profile.setBorderWidth(context.resources.getDimension(R.dimen.circular_image_view_width) / 2)
                    profile.setBorderColor(ViewUtils.getColorSafe(context, R.color.lbGrayBorderColor))
                    val avatar = item.avatar
                    // Participants without a bitmap avatar get the anonymous drawable instead.
                    if (avatar != null) {
                        profile.setImageBitmap(avatar)
                    } else {
                        profile.setImageDrawable(ViewUtils.getDrawableCompat(context, R.drawable.anonymous))
                    }
                    ViewUtils.setTextSafe(memberName, item.name)
                    ViewUtils.setTextOrHideVisibility(memberJob, item.status)
                }
            }
            return rowView
        }
    }
}
