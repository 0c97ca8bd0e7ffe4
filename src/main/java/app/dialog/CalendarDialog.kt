/*
 * Shows the full calendar in a dialog. The CustomCalendarView is found in onCreateView and
 * configured in onViewCreated, which the fragment lifecycle runs later, so the view is set before
 * it is used.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alsavio.Calendar.CustomCalendarView
import com.alsavio.R

class CalendarDialog : DialogFragment()
{
    private var calendarView: CustomCalendarView? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.calendar_dialog_layout, container, false)
        // Stored so onViewCreated can reach it after inflation.
        calendarView = view.findViewById<CustomCalendarView>(R.id.calendar_view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The dialog passes itself so the calendar view gets a reference to its host.
        calendarView!!.setIsFullCalendar(this)
    }
}
