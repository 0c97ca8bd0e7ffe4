/*
 * Fetches a group's calendar, parses it into meetings, stores them in GlobalState under the group
 * id and shows them in the calendar view. On the first call, onPreExecute installs a progress
 * dialog as the tabs' custom panel with a loading message, and onPostExecute dismisses that panel
 * before it looks at the result.
 */
package com.alsavio.LB_Activities

import app.belvenor.WebServiceClient
import app.util.MeetingJsonParser
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.Calendar.CustomCalendarView
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.R
import java.io.IOException

/**
 * This AsyncTask loads the calendar entries of a group and shows them in the calendar view.
 */
internal class CalendarLoadTask(
    private val firstCall: Boolean,
    private val tabs: LB_Activity_Tabs,
    private val groupId: String,
    private val calendarView: CustomCalendarView
) : ContextTask(tabs) {
    override fun doInBackground(vararg params: Any?): String? {
        try {
            // For group id 42, this is api/app_service/calendar/42.
            val url = "api/app_service/calendar/$groupId"
            val response = WebServiceClient.getInstance().callApi(
                WebServiceClient.HttpVerb.Get,
                url,
                null,
                false,
                false
            )
            // A null response becomes an empty string, which still reaches the parser. An
            // IOException instead ends with null, which leaves the calendar unchanged.
            return if (response == null) "" else ViewUtils.responseToBodyString(
                response
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        if (firstCall) {
            // The dialog is dismissed before the result checks, so it closes even when the request
            // failed.
            ViewUtils.dismissDialog(
                LB_Activity_Tabs.getCustomPanel(
                    tabs
                )
            )
        }

        if (result == null) {
            return
        } else if (result !is String) {
            return
        }

        // The same parsed list is cached per group and handed to the view, so both hold identical
        // entries.
        val anaList = MeetingJsonParser.parseCalendar(result)
        GlobalState.instance.addCalendarMeetings(groupId, anaList)
        calendarView.setEvents(anaList)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        if (firstCall) {
            LB_Activity_Tabs.setCustomPanel(
                tabs,
                CustomProgressDialog(tabs)
            )
            val view = LB_Activity_Tabs.getCustomPanel(tabs)
            if (view != null) {
                val message = tabs.resources.getString(R.string.LOADING)
                ViewHelper.showMessageDialog(view, message)
            }
        }
    }
}
