/*
 * Shows each account menu label as a dropdown row with a matching icon. getView inflates a fresh
 * row on every call instead of reusing convertView. It then picks the icon by comparing the label
 * with three string resources through ViewUtils.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import app.util.ViewUtils
import com.alsavio.R

class MyAccountAdapter(context: Context, private val labels: ArrayList<String>) : ArrayAdapter<String>(context, R.layout.my_account_dropdown_row_layout, labels) {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = mInflater.inflate(R.layout.my_account_dropdown_row_layout,
                parent, false)

        val textView = view
                .findViewById<View>(R.id.my_account_row_text_view) as TextView
        val imageView = view
                .findViewById<View>(R.id.my_account_row_image_view) as ImageView
        // A label that matches none of the three resources gets neither text nor icon, so the row
        // keeps what the layout inflated with.
        val label = labels[position]
        // The resource strings are read on each call, so the comparison follows the strings of the
        // current configuration.
        if (ViewUtils.equalsIgnoreCase(label, context.resources.getString(R.string.MY_ACCOUNT_TITLE))) {
            ViewUtils.setTextSafe(textView, label)
            imageView.setImageDrawable(ViewUtils.getDrawableCompat(context, R.drawable.profile))
        } else if (ViewUtils.equalsIgnoreCase(label, context.resources.getString(R.string.DISCONNECT))) {
            ViewUtils.setTextSafe(textView, label)
            imageView.setImageDrawable(ViewUtils.getDrawableCompat(context, R.drawable.logout))
        } else if (ViewUtils.equalsIgnoreCase(label, context.resources.getString(R.string.UNSYNC_ALL_DATA))) {
            ViewUtils.setTextSafe(textView, label)
            imageView.setImageDrawable(ViewUtils.getDrawableCompat(context, R.drawable.purge))
        }

        return view
    }


}
