/*
 * Binds account entries into drop-down rows, choosing what to show by each item's runtime type.
 * Every getView call inflates a new row from the drop-down layout without reusing convertView,
 * then fills its two text views from the item at that position.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.alsavio.LB_Objects.PhoneFlagPair
import com.alsavio.R

import app.util.ViewUtils

internal class AccountLabelAdapter(context: Context, private val labels: ArrayList<Any>) :
    ArrayAdapter<Any>(
        context, R.layout.my_account_drop_down_layout, labels
    ) {

    override fun getView(
        position: Int, convertView: View?, parent: ViewGroup
    ): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView =
            inflater.inflate(R.layout.my_account_drop_down_layout, parent, false)

        val firstTextView = rowView.findViewById<View>(
            R.id.first_text_view
        ) as TextView
        val secondTextView = rowView.findViewById<View>(
            R.id.second_text_view
        ) as TextView

        // A PhoneFlagPair fills both views, flag first and phone second. A String is written, in
        // black, to the first view only when it equals one fixed value ignoring case. Any other
        // item leaves the row's text as the layout defines it.
        when(val foo = labels[position]){
            is PhoneFlagPair -> {
                firstTextView.text = foo.flag
                secondTextView.text = foo.phone
            }
            is String ->{
                if (ViewUtils.equalsIgnoreCase(foo, "support@examplecorp.example")){
                    firstTextView.setTextColor(ViewUtils.getColorSafe(context, R.color.black))
                    ViewUtils.setTextSafe(firstTextView, foo)
                }
            }
        }

        return rowView
    }
}
