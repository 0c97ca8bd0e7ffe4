/*
 * Fills a ListPopupWindow with tool entries named by plain strings: "announcement", "poll" and
 * "survey". Each entry gets its own label and icon, and a click handler that opens the matching
 * CountryContacts.VoteKind in the LB_Activity_Tabs screen and then dismisses the popup. Rows are
 * inflated fresh on every getView call, and convertView is not reused.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView

import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.R

import app.node.ToolReference

class ToolsTabAdapter(
    context: Context,
    private val toolsItems: ArrayList<String>,
    private val tabs: LB_Activity_Tabs,
    private val popup: ListPopupWindow
) : ArrayAdapter<String>(context, R.layout.tools_tab_bar_list_popup_window, toolsItems) {

    private fun onAnnouncementClicked(toolsItemTag: String, view: View) {
        openTool(CountryContacts.VoteKind.announcement, toolsItemTag)
    }

    private fun onPollClicked(toolsItemTag: String, view: View) {
        openTool(CountryContacts.VoteKind.poll, toolsItemTag)
    }

    private fun onSurveyClicked(toolsItemTag: String, view: View) {
        openTool(CountryContacts.VoteKind.survey, toolsItemTag)
    }

    /**
     * Updates the top toolbar with the clicked item's string and the localized Tools title, then
     * sets calendar data for the kind and attaches the details fragment. After that it reports a
     * ToolReference whose second value is the kind's string form, and only then dismisses the
     * popup, keeping the tab changes ahead of closing.
     */
    private fun openTool(kind: CountryContacts.VoteKind, s: String) {
        val topTitle = "${context.getString(R.string.TOOLS)}"
        tabs.updateTopToolbar(true, s, topTitle)
        tabs.setCalendarData(kind)
        tabs.attachToolsDetailsFragment()
        tabs.onToolClicked(ToolReference("", "$kind"))
        popup.dismiss()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val row = inflater.inflate(R.layout.tools_tab_bar_list_popup_window, parent, false)

        val imageView = row.findViewById<ImageView>(R.id.tools_item_icon)
        val textView = row.findViewById<TextView>(R.id.tools_item_text)
        val background = row.findViewById<LinearLayout>(R.id.tools_item_container)

        val toolsMethod = toolsItems[position]
        // A string matching none of the three cases keeps the layout's default text and icon and
        // gets no click listener. Only the announcement row sets its background to white
        // explicitly.
        when (toolsMethod) {
            "announcement" -> {
                textView.text = context.resources.getString(R.string.ANNOUNCEMENTS)
                imageView.setImageResource(R.drawable.announcement)
                background.setBackgroundColor(Color.WHITE)
                background.setOnClickListener { onAnnouncementClicked(toolsMethod, it) }
            }
            "poll" -> {
                textView.text = context.resources.getString(R.string.POLLS)
                imageView.setImageResource(R.drawable.vote)
                background.setOnClickListener { onPollClicked(toolsMethod, it) }

            }
            "survey" -> {
                textView.text = context.resources.getString(R.string.SURVEYS)
                imageView.setImageResource(R.drawable.survey)
                background.setOnClickListener { onSurveyClicked(toolsMethod, it) }
            }
        }
        return row
    }
}
