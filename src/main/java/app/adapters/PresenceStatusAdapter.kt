/*
 * Lists presence-status labels as rows and marks the one matching the current Attendance with a
 * visible tick and the primary colour. getView inflates a fresh row for every position, and when a
 * row matches it stores that row's label and tick, which resetRow later turns back to black with
 * the tick hidden. setLabelViews and setPresenceStatus let callers replace the remembered row and
 * the attendance used by later getView calls.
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
import com.alsavio.LB_Objects.CountryContacts.Attendance
import com.alsavio.R

class PresenceStatusAdapter(getContext: Context, private var status: Attendance, private val presenceStatusList: ArrayList<String>) : ArrayAdapter<String>(getContext, R.layout.meetings_presences_row_view, presenceStatusList){

    private var labelView: TextView? = null
    private var tickImage: ImageView? = null

    /**
     * Compares case-insensitively with the localized string for Absent, Unconfirmed, Attending or
     * Remote; any other attendance never matches a label.
     */
    private fun matchesQuorum(h_: Attendance, s:String):Boolean = (h_== Attendance.Absent && ViewUtils.equalsIgnoreCase(s, context.resources.getString(R.string.QUORUM_SET_ABSENT))) ||
            (h_== Attendance.Unconfirmed && ViewUtils.equalsIgnoreCase(s, context.resources.getString(R.string.QUORUM_NOT_CONFIRMED))) ||
            (h_== Attendance.Attending && ViewUtils.equalsIgnoreCase(s, context.resources.getString(R.string.QUORUM_SET_PRESENT))) ||
            (h_== Attendance.Remote && ViewUtils.equalsIgnoreCase(s, context.resources.getString(R.string.QUORUM_SET_CONF_CALL)))

    fun setLabelViews(textView: TextView, imageView: ImageView){
        labelView = textView
        tickImage = imageView
    }

    fun setPresenceStatus(userPresenceStatus: Attendance) {
        this.status = userPresenceStatus
    }

    fun resetRow(){
        labelView?.setTextColor(ViewUtils.getColorSafe(context,android.R.color.black))
        tickImage?.let {
            ViewUtils.setViewVisibility(it,View.GONE)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so every call inflates a new row.
        val viewHolder = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.meetings_presences_row_view, parent, false)

        val label = viewHolder.findViewById<TextView>(R.id.presence_label_text_view)
        val tick = viewHolder.findViewById<ImageView>(R.id.presences_tick_image_view)

        // This local status is the label text and shadows the field; the comparison below uses
        // this.status for the attendance.
        val status = presenceStatusList[position]
        ViewUtils.setTextSafe(label,status)

        if (matchesQuorum(this.status, status)) {
            ViewUtils.setViewVisibility(tick,View.VISIBLE)
            label.setTextColor(ViewUtils.getColorSafe(context,R.color.lbPrimaryColor))
            this.labelView = label
            this.tickImage = tick
        }else{
            ViewUtils.setViewVisibility(tick,View.GONE)
            label.setTextColor(ViewUtils.getColorSafe(context,android.R.color.black))
        }
        return viewHolder
    }


}
