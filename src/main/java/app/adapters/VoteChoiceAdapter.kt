package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.alsavio.LB_Custom_Views.LBCircularCheckBox
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

import app.callbacks.ViewListener
import app.meeting.Vote.Choice
import app.util.ViewUtils

class VoteChoiceAdapter(context: Context,
                        private val choices: ArrayList<Choice>,
                        private val checkBoxListener: ViewListener)
    : ArrayAdapter<Choice>(context, R.layout.radio_checkbox_row_layout, choices) {

    // [Int] to store the resource id for the layout to be used in the list
    private val itemLayoutId = R.layout.radio_checkbox_row_layout
    /**
     * This value is read once, when the adapter is created. isEnabled reads the mode on every
     * call, so the row alpha can differ from enablement after the mode changes.
     */
    private val editable = LBApplication.getApplication(context)?.isOnlineMode ?: false

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val choice = choices[position]
        // Obtain the layout inflater
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Obtain the view for the row
        val rowView = inflater.inflate(itemLayoutId, parent, false)
        // Set up the views for the items
        val textView = rowView.findViewById<TextView>(R.id.checkbox_text)
        val checkBox = rowView.findViewById<LBCircularCheckBox>(R.id.checkbox)
        // The choice tag lets the checkbox listener tell which choice was toggled.
        checkBox.tag = choice
        checkBox.setCallback(checkBoxListener)
        ViewUtils.setTextSafe(textView, choice.getText())
        // Hide the bottom line for the last row
        if(choices.size - 1 == position) {
            val lineView = rowView.findViewById<View>(R.id.bottom_line_view)
            ViewUtils.setViewVisibility(lineView, View.GONE)
        }
        // Set the choice as the tag for the view
        rowView.tag = choice
        ViewUtils.setEnabledWithAlpha(rowView, editable)
        return rowView
    }

    /**
     * Every row is disabled offline. When there is no application, rows also count as offline.
     */
    override fun isEnabled(position: Int): Boolean {
        return LBApplication.getApplication(context)?.isOnlineMode ?: false
    }
}
