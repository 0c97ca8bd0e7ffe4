package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.alsavio.R

import app.util.ViewUtils

/**
 * Adapter that shows a list of Strings, presenting each String in
 * a row containing a TextView.
 */
class SurveySelectAdapter(
    context: Context,
    private val choices: ArrayList<String>,
    private var selectedChoices: ArrayList<String>?
) :
    ArrayAdapter<String?>(
        context,
        R.layout.survey_select_field_row_layout,
        choices
    ) {

    // View lookup cache
    internal class ViewHolder {
        /**
         * Filled once when a row is inflated, then reused each time the row is recycled.
         */
        var choiceName: TextView? = null
        var checkIcon: ImageView? = null
    }

    /**
     * Stores the list as given and does not redraw; visible rows show the new selection only when
     * getView runs again.
     */
    fun setSelectedChoices(selectedChoice: ArrayList<String>){
        this.selectedChoices = selectedChoice
    }

    private val rowLayoutRes: Int = R.layout.survey_select_field_row_layout

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // ViewHolder pattern to avoid lookup delays
        val holder: ViewHolder

        val rowView: View
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(rowLayoutRes, parent, false)
            holder = ViewHolder()
            holder.choiceName = rowView.findViewById<View>(R.id.choiceNameTextView) as TextView
            holder.checkIcon = rowView.findViewById<View>(R.id.checkChoiceImageView) as ImageView
            rowView.tag = holder
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            rowView = convertView
            // Holds because every row this adapter inflates gets a ViewHolder as its tag.
            holder = convertView.tag as ViewHolder
        }

        // Lấy ra tên phần tử của choices ở vị trí position
        val cName: String = choices[position]

        // Every bind sets the check icon anew. Entries in selectedChoices must be lowercase to
        // match; a null list leaves every icon hidden.
        ViewUtils.setTextSafe(holder.choiceName, cName)

        // Selected choices are matched by their lowercase form
        ViewUtils.setVisibleOrGone(holder.checkIcon, selectedChoices?.contains(cName.lowercase()) == true)

        // Return the completed view to render on screen
        return rowView
    }
}
