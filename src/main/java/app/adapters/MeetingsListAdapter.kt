/*
 * Adapts a list of Meeting2 items for display, filling one row per meeting with its date, title,
 * description, marker dot and conference-call icon. getView keeps each row's child views in a
 * holder stored in the view tag, applies base styling from the current user's status, then calls
 * decorateRow. The allRead flag is shared by setAllRead, checkAllRead and decorateRow: when no
 * meeting is selected it turns true and the first row gets the selected styling instead.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import app.meeting.Meeting2
import app.util.ViewUtils
import app.util.MeetingViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

class MeetingsListAdapter(getContext: Context, val meetings: ArrayList<Meeting2>, private val style: Int, private val highlightEnabled:Boolean =true) : ArrayAdapter<Meeting2>(getContext,R.layout.meetings_list_view_row_layout, meetings){

    /**
     * True once no meeting in the list is selected; checkAllRead never clears it, so only
     * setAllRead(false) turns it off again.
     */
    private var allRead:Boolean=false

    fun setAllRead(allRead: Boolean) {
        this.allRead = allRead
    }

    /**
     * Counts meetings before the first selected one, so reaching meetings.size means none is
     * selected. For [A, B, C] with only B selected the loop breaks at i = 1 and allRead stays
     * false; with none selected i reaches 3 and allRead becomes true, as it also does for an empty
     * list.
     */
    private fun checkAllRead(){
        if(allRead)
            return

        var i = 0
        for(q1 in meetings){
            if(q1.isSelected){
                allRead = false
                break
            }
            i++
        }
        if(i == meetings.size)
            allRead = true
    }

    private fun decorateRow(view:View, q1: Meeting2, i:Int){

        checkAllRead()

        // Any null in the application, session or user chain yields an empty uid instead of
        // failing.
        val userStatus = q1.getUserStatus(LBApplication.getApplication(context)?.userSession?.getOrLoadUser(context)?.getUid() ?: "")
        // x records whether this row was already styled as selected, so the fallback below does
        // not style it a second time.
        var x=true

        if(q1.isSelected && highlightEnabled){
            MeetingViewUtils.styleSelectedListItem(view,userStatus,context)
            x=false
        }
        // With nothing selected, row 0 gets the selected styling as the default, and only while
        // highlightEnabled is true.
        if(allRead && x && highlightEnabled && i==0){
            MeetingViewUtils.styleSelectedListItem(view,userStatus,context)
        }
    }


    class MeetingViewHolder {
        private var dateView: TextView? = null
        private var titleView: TextView? = null
        private var descriptionView: TextView? = null
        private var dotView: View? = null
        private var confCallIcon: ImageView? = null
        fun getDateView(): TextView? {
            return dateView
        }

        fun getDescriptionView(): TextView? {
            return descriptionView
        }

        fun getTitleView(): TextView? {
            return titleView
        }

        fun getConfCallIcon(): ImageView? {
            return confCallIcon
        }

        fun getDotView(): View? {
            return dotView
        }

        fun setDateView(textView: TextView?) {
            this.dateView = textView
        }

        fun setDescriptionView(textView: TextView?) {
            this.descriptionView = textView
        }

        fun setTitleView(textView: TextView?) {
            this.titleView = textView
        }

        fun setConfCallIcon(imageView: ImageView?) {
            this.confCallIcon = imageView
        }

        fun setDotView(view: View?) {
            this.dotView = view
        }
    }

    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View{
        var convertView = convertView
        val holder: MeetingViewHolder
        // Child views are looked up only for new rows; recycled rows reuse the holder in their
        // tag, so every field below is set on each call to overwrite the previous meeting's data.
        if(convertView==null){
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.meetings_list_view_row_layout,parent,false)
            holder = MeetingViewHolder()
            holder.setDateView(convertView.findViewById(R.id.date_text_view_meetings_list_view) as TextView)
            holder.setTitleView(convertView.findViewById(R.id.title_text_view_meetings_list_view) as TextView)
            holder.setDescriptionView(convertView.findViewById(R.id.description_text_view_meetings_list_view) as TextView)
            holder.setDotView(convertView.findViewById(R.id.meeting_new_dot))
            holder.setConfCallIcon(convertView.findViewById(R.id.conf_call_icon) as ImageView)
            convertView.tag = holder
        }else{
            holder = convertView.tag as MeetingViewHolder
        }

        val lbMeeting = meetings[i]

        val dot = holder.getDotView()
        // INVISIBLE rather than GONE keeps the dot's space in the layout whether or not the
        // meeting is marked.
        ViewUtils.setViewVisibility(dot,(if(lbMeeting.isMarked) View.VISIBLE else View.INVISIBLE))

        holder.getTitleView()?.tag = "meeting_title"
        val dateView = holder.getDateView()
        dateView?.text = lbMeeting.getDateText(context)
        dateView?.tag = "meeting_date"
        holder.getTitleView()?.text = lbMeeting.title
        holder.getDescriptionView()?.tag = "meeting_description"
        ViewUtils.setTextOrHideVisibility(holder.getDescriptionView(),lbMeeting.description)

        val confCallIcon = holder.getConfCallIcon()
        confCallIcon?.visibility = (if(lbMeeting.vcLink.isEmpty()) View.GONE else View.VISIBLE)

        val userStatus = lbMeeting.getUserStatus(LBApplication.getApplication(context)?.userSession?.getOrLoadUser(context)?.getUid() ?: "")
        // Base styling runs before decorateRow so the selected styling is applied on top of it.
        MeetingViewUtils.styleListItemBase(convertView,userStatus,context,true)


        decorateRow(convertView,lbMeeting,i)

        return convertView

    }


}
