package app.adapters

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.meeting.UserProfile
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.R

/**
 * Member list of the members tab: avatar, name and occupation of each member. One member is the
 * selected one; its row gets the selection background and its name the primary colour.
 */
class MemberAdapter(private val activity: Activity, private val members: ArrayList<UserProfile>) :
    ArrayAdapter<UserProfile>(activity, R.layout.meeting_member_list_view_row_layout, members) {

    /**
     * Uid of the selected member, so the selection survives row recycling and list refreshes.
     */
    private var selectedUid: String? = null

    fun firstMember(): UserProfile? = members.firstOrNull()

    /**
     * Selects the member; with refresh the rows are redrawn at once.
     */
    fun setSelectedMember(member: UserProfile?, refresh: Boolean) {
        selectedUid = member?.getUid()
        if (refresh) notifyDataSetChanged()
    }

    /**
     * Called on a row click: the member at position becomes the selected one.
     */
    fun onRowClicked(view: View, position: Int) {
        setSelectedMember(getItem(position), false)
        notifyDataSetChanged()
        applySelection(view, true)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView
            ?: LayoutInflater.from(activity).inflate(R.layout.meeting_member_list_view_row_layout, parent, false)
        val member = members[position]

        // The row layout is shared with the attendees dialog; only its member part is used here.
        ViewUtils.setViewVisibility(rowView.findViewById(R.id.member_presence_category), View.GONE)
        ViewUtils.setViewVisibility(rowView.findViewById(R.id.member_presence_linear_layout), View.VISIBLE)

        val avatarView = rowView.findViewById<Circular_Image_View>(R.id.member_circular_rounded_image_view)
        avatarView?.setBorderWidth(activity.resources.getDimension(R.dimen.circular_image_view_width) / 2)
        avatarView?.setBorderColor(ViewUtils.getColorSafe(activity, R.color.lbGrayBorderColor))
        val avatar = member.getAvatar()
        if (avatar != null) {
            avatarView?.setImageBitmap(avatar)
        } else {
            avatarView?.setImageDrawable(ViewUtils.getDrawableCompat(activity, R.drawable.anonymous))
        }

        ViewUtils.setTextSafe(rowView.findViewById(R.id.member_name_text_view), member.getDisplayName())
        ViewUtils.setTextOrHideVisibility(rowView.findViewById(R.id.member_job_text_view), member.getOccupation())

        applySelection(rowView, selectedUid != null && selectedUid == member.getUid())
        return rowView
    }

    private fun applySelection(rowView: View, selected: Boolean) {
        rowView.setBackgroundColor(
            if (selected) ViewUtils.getColorSafe(activity, R.color.listSelectColor) else Color.TRANSPARENT
        )
        rowView.findViewById<TextView>(R.id.member_name_text_view)?.setTextColor(
            ViewUtils.getColorSafe(activity, if (selected) R.color.lbPrimaryColor else R.color.black)
        )
    }
}
