/*
 * Lists users as rows, each with a name and a circular check box for choosing one user, tracked in
 * selectedUser. Each check box is tagged with its row's user and reports back through the
 * ViewListener callbacks. These update selectedUser and call notifyDataSetChanged, so every row
 * redraws its box from that single value.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.callbacks.ViewListener
import app.meeting.UserProfile
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.LBCircularCheckBox
import com.alsavio.R

class ProxyVoteUserListAdapter(context: Context, private val lbUsers: ArrayList<UserProfile>) : ArrayAdapter<UserProfile>(context, R.layout.proxy_vote_list_view_row, lbUsers), ViewListener {
    private val layoutResId: Int = R.layout.proxy_vote_list_view_row


    /**
     * Users are compared by uid; the row whose user has this uid gets true in setViewState.
     */
    var selectedUser: UserProfile? = null


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val user = lbUsers[position]

        val holder: ViewHolder
        val view: View
        if (convertView == null) {

            val mInflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = mInflater.inflate(layoutResId,
                    parent, false)
            holder = ViewHolder()
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }


        val circularCheckBox = view.findViewById<View>(R.id.circularCheckBox) as LBCircularCheckBox

        // Tag and callback are set on every call because a recycled row's check box may still
        // carry the user of the row it showed before.
        circularCheckBox.let {
            ViewUtils.setViewTag(it, user)
            it.setCallback(this)
        }

        // The name view is looked up on every call, recycled rows included.
        holder.nameView = view.findViewById<View>(R.id.proxy_vote_user_name) as TextView

        circularCheckBox.setViewState(selectedUser?.getUid().equals(user.getUid()))

        ViewUtils.setTextSafe(holder.nameView, user.getDisplayName())

        return view
    }

    /**
     * Clears the selection only when the tagged user has the selected uid.
     */
    override fun onViewAdded(v: View) {

        if (v.tag is UserProfile) {
            val selectedUser1 = v.tag as UserProfile

            if (selectedUser?.getUid() == selectedUser1.getUid()) {
                selectedUser = null
            }
        }
        notifyDataSetChanged()

    }

    /**
     * Makes the tagged user the selection, replacing any other. A view without a UserProfile tag
     * changes nothing but still triggers the redraw.
     */
    override fun onViewRemoved(v: View) {


        if (v.tag is UserProfile) {
            val selectedUser1 = v.tag as UserProfile

            if (selectedUser == null || selectedUser?.getUid() != selectedUser1.getUid()) {
                selectedUser = selectedUser1
            }
        }
        notifyDataSetChanged()
    }


    class ViewHolder {
        var nameView: TextView? = null
    }
}
