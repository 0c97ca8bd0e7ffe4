/*
 * Fills a popup list with meetings, each row showing the group name, the title and a start-to-end
 * date range. The constructor is private, so the adapter is created only through Factory.attachTo,
 * which puts a new instance on the given ListView. getView inflates a fresh popup row on every
 * call, fills it from the meeting at that position and tags it with that meeting.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.alsavio.R

import app.meeting.Meeting
import app.util.ViewUtils
import app.util.DateUtils

internal class CalendarPopupAdapter private constructor(
    context: Context,
    private val calendars: ArrayList<Meeting>,
) : ArrayAdapter<Meeting?>(context, R.layout.latest_activities_row_layout, calendars) {
    override fun getView(
        position: Int, convertView: View?, parent: ViewGroup
    ): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.popup_window_from_calendar_row_layout, parent, false)
        val meetingsTextMessage = rowView.findViewById<View>(R.id.meetings_text_view_for_popup_dialog_from_calendar) as TextView
        val messageForMeetingTextView = rowView.findViewById<View>(R.id.message_for_popup_dialog_from_calendar) as TextView
        val associatedCaTextView = rowView.findViewById<View>(R.id.associated_ca_text_view) as TextView

        // Position indexes the same list handed to the superclass, so it stays within the
        // adapter's count.
        val calendar = calendars[position]

        ViewUtils.setTextSafe(associatedCaTextView, calendar.groupName)
        meetingsTextMessage.text = calendar.titleValue
        // startTimestamp and endTimestamp are unix time strings, turned into dates before short
        // formatting.
        val startDate = DateUtils.formatDateTimeShort(
            context, DateUtils.unixStringToDate(
                calendar.startTimestamp
            )
        )
        val endDate = DateUtils.formatDateTimeShort(
            context, DateUtils.unixStringToDate(
                calendar.endTimestamp
            )
        )
        // The two formatted dates fill the resource's format arguments in order, start then end.
        val messagePopup = context.resources.getString(R.string.X_TO_Y_EQUALS_DATES, startDate, endDate)
        messageForMeetingTextView.text = messagePopup
        // Keeps the Meeting on the row so code holding the row view can get its meeting back.
        rowView.tag = calendar

        return rowView
    }

    companion object Factory {
        fun attachTo(context: Context, calendar_pop_info_meeting_list_view: ListView, calendars_array_list: ArrayList<Meeting>) {
            calendar_pop_info_meeting_list_view.adapter = CalendarPopupAdapter(context, calendars_array_list)
        }
    }
}
