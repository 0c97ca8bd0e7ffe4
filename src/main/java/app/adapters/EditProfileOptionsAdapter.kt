/*
 * Shows each option string as a row inflated from edit_profile_picture_options. Every getView call
 * inflates a new row and does not reuse convertView.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.util.ViewUtils
import com.alsavio.R

class EditProfileOptionsAdapter(context: Context, private val options: ArrayList<String>) : ArrayAdapter<String>(context, R.layout.edit_profile_picture_options, options) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.edit_profile_picture_options, parent, false)
        val optionView = rowView.findViewById<View>(R.id.optionTextView) as TextView
        // options.get(position) throws if position is outside the list, so the adapter relies on
        // the list it was built with staying the same size.
        ViewUtils.setTextSafe(optionView, options.get(position))
        return rowView
    }
}
