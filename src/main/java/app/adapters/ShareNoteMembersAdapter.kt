/*
 * Shows a share list in which String items act as section headers and UserProfile items as
 * selectable members, and keeps the uids of the selected members. Each row's LBCircularCheckBox is
 * tagged with its item and calls back into this adapter. onViewRemoved selects a member, or
 * toggles all members from the ALL_USERS header, and onViewAdded deselects. After each change the
 * adapter redraws and hands selectedUserIds to shareCallback.onListLoaded, and getView reads the
 * same list to set each box's state.
 */
package app.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.LBCircularCheckBox
import com.alsavio.R
import app.callbacks.ListCallback
import app.callbacks.ViewListener
import app.meeting.UserProfile
import app.util.ViewUtils

/**
 * members is read by position in getView, and the uids of its UserProfile items are copied into
 * allUserIds once, at construction.
 */
class ShareNoteMembersAdapter(context: Context, private val members: ArrayList<Any>, private val shareCallback: ListCallback) :
    ArrayAdapter<Any>(context, R.layout.new_design_share_note_row_layout, members), ViewListener {

    private val rowLayoutId = R.layout.new_design_share_note_row_layout
    /**
     * Declared var because onViewAdded replaces it with a new list, so a list reference handed
     * earlier to shareCallback no longer sees later changes.
     */
    private var selectedUserIds = ArrayList<String>()
    /**
     * Fixed at construction, so profiles added to members later are left out of the all-selected
     * check and out of the deselect-all removal.
     */
    private val allUserIds = ArrayList<String>()
    lateinit var defaultImage: Bitmap


    /**
     * Decodes the fallback avatar once rather than per row; rows whose profile has no avatar show
     * it.
     */
    init {
        defaultImage = BitmapFactory.decodeResource(context.resources, R.drawable.anonymous)

        for (e in members) {
            if (e is UserProfile) {
                allUserIds.add(e.getUid())
            }

        }
    }


    override fun onViewAdded(v: View) {
        val comp = v.tag
        if (comp is UserProfile) {
            val profile = (v.tag as UserProfile)
            if (selectedUserIds.contains(profile.getUid())) selectedUserIds.remove(profile.getUid())
            notifyDataSetChanged()
        } else if (comp is String) {
            // Any header tap that reaches this branch starts from a fresh empty list, so the
            // removal loop below finds nothing and the selection ends empty, whichever header was
            // tapped.
            selectedUserIds = ArrayList()

            // === compares identity, so this matches only when the header item is the same String
            // instance that getString returns.
            if (comp === context.resources.getString(R.string.ALL_USERS)) {
                for (e in members) {
                    if (e is UserProfile) {
                        selectedUserIds.remove(e.getUid())
                    }
                }
            }

            notifyDataSetChanged()

        }

        // Called for every callback, including views whose tag is neither type, in which case the
        // list is passed on unchanged.
        shareCallback.onListLoaded(selectedUserIds)
    }

    /**
     * Builds either a header row (String item) or a user row (UserProfile item).
     * A user row is checked when its uid is in [selectedUserIds].
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = members[position]

        // Each call inflates a fresh row and ignores convertView, so every box's check state comes
        // from the selection list rather than from a recycled view.
        if (item is String) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = inflater.inflate(R.layout.share_note_list_header, parent, false)

            val headerTxtTv = rowView.findViewById<TextView>(R.id.shareListHeaderTextView)
            val checkBox = rowView.findViewById<LBCircularCheckBox>(R.id.circularCheckBox)
            ViewUtils.setViewTag(checkBox, item)
            checkBox.setCallback(this)

            // The ALL_USERS header is checked when every user in the list is
            // selected. Clicking it toggles select-all / deselect-all in onViewRemoved.
            val isSelected = if (item === context.resources.getString(R.string.ALL_USERS)) {
                areAllUsersSelected()
            } else {
                false
            }

            checkBox.setViewState(isSelected)
            ViewUtils.setTextSafe(headerTxtTv, item)

            return rowView

        } else if (item is UserProfile) {

            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = inflater.inflate(rowLayoutId, parent, false)

            val userImageView =
                rowView.findViewById<Circular_Image_View>(R.id.member_circular_rounded_image_view)
            val emailtv = rowView.findViewById<TextView>(R.id.member_name_text_view)
            val jobtv = rowView.findViewById<TextView>(R.id.member_job_text_view)

            val containerFl = rowView.findViewById<LinearLayout>(R.id.frameLayoutContainer)
            val stackMembersLl =
                rowView.findViewById<FrameLayout>(R.id.testFrameLayoutMembers)

            val profile = item
            val checkBox = rowView.findViewById<LBCircularCheckBox>(R.id.circularCheckBox)
            ViewUtils.setViewTag(checkBox, item)
            checkBox.setCallback(this)

            ViewUtils.setViewVisibility(containerFl, View.GONE)
            ViewUtils.setViewVisibility(stackMembersLl, View.GONE)

            ViewUtils.setViewVisibility(userImageView, View.VISIBLE)
            // The border is half the circular_image_view_width dimension; for a 48px dimension
            // that gives a 24px border.
            userImageView.setBorderWidth(context.resources.getDimension(R.dimen.circular_image_view_width) / 2)
            userImageView.setBorderColor(ViewUtils.getColorSafe(context, R.color.lbPrimaryColor))
            userImageView.setImageBitmap(profile.getAvatar() ?: defaultImage)

            ViewUtils.setTextSafe(emailtv, profile.getDisplayName())
            ViewUtils.setTextOrHideVisibility(jobtv, profile.getOccupation())

            // A member row is checked iff their uid is currently in the
            // selection list.
            checkBox.setViewState(selectedUserIds.contains(profile.getUid()))

            return rowView
        }

        // Items that are neither String nor UserProfile end here and throw.
        throw NullPointerException()
    }

    /**
     * Returns true when every uid in allUserIds is in selectedUserIds; with no profiles at all it
     * also returns true, so the ALL_USERS header is drawn checked on a list without members.
     */
    fun areAllUsersSelected(): Boolean {
        for (userId in allUserIds) {
            if (userId != null) {
                if (!selectedUserIds.contains(userId)) return false
            }
        }
        return true
    }

    /**
     * Adds the tapped profile's uid once, ignoring duplicates, then redraws so the ALL_USERS
     * header can turn checked when the last member is added.
     */
    override fun onViewRemoved(v: View) {
        val comp = v.tag

        if (comp is UserProfile) {
            val profile = (v.tag as UserProfile)

            if (!selectedUserIds.contains(profile.getUid())) {
                selectedUserIds.add(profile.getUid())
            }
            notifyDataSetChanged()

        } else if (comp is String) {
            // Example: with members A and B and selection [A], the current state is false, so B is
            // added, giving [A, B]; a second tap finds everyone selected, and removeAll leaves [].
            if (comp === context.resources.getString(R.string.ALL_USERS)) {
                val currentState = areAllUsersSelected()

                // Select-all / deselect-all.
                if (!currentState) {
                    for (listMember in members) {
                        if (listMember is UserProfile) {
                            if (!selectedUserIds.contains(listMember.getUid())) {
                                selectedUserIds.add(listMember.getUid())
                            }
                        }
                    }
                } else {
                    selectedUserIds.removeAll(allUserIds)
                }

                // Store the new "all checked" state as the header's tag.
                ViewUtils.setViewTag(v, !currentState)
            }

            notifyDataSetChanged()
        }

        // The same live list object is passed each time, so a receiver that keeps it sees later
        // in-place edits until onViewAdded replaces the list.
        shareCallback.onListLoaded(selectedUserIds)
    }

}
