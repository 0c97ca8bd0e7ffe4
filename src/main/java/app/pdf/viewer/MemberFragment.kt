/*
 * Lists a group's members and shows the selected member's details in a sliding panel. Members come
 * from GlobalState.instance.results, read when the view is created and again each time the hidden
 * tab is shown. Each read builds a new MemberAdapter, marks the first member selected and fills
 * the details from it. A row click updates the adapter selection, refills the details and expands
 * the panel. Details rows are shown or hidden per field, and groups are rebuilt as inflated rows.
 * The view fields are found in onCreateView, which must run before any of this.
 */
package app.pdf.viewer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alsavio.R
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.GlobalState

import app.meeting.TextPair
import app.meeting.UserProfile
import app.util.ViewUtils
import app.adapters.MemberAdapter

class MemberFragment : TabsFragment() {

    /**
     * Receives a new adapter on every setMembers and routes clicks to itemClickListener.
     */
    private var membersList: ListView? = null

    private var titleView: TextView? = null
    private var organizationView: TextView? = null
    private var professionView: TextView? = null
    private var addressView: TextView? = null
    private var phoneView: TextView? = null
    private var biographyView: TextView? = null
    private var nameView: TextView? = null
    private var memberOfLayout: LinearLayout? = null
    /**
     * Replaced on each setMembers call, so the selection it holds is lost whenever the list
     * reloads.
     */
    private var adapter: MemberAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the list and detail views already exist; null results leave
        // everything empty.
        setMembers(GlobalState.instance.results)
    }

    // The tab is added hidden before the group's members load, so showing it takes the list then.
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) setMembers(GlobalState.instance.results)
    }

    private fun showGroups(groups: ArrayList<TextPair>?) {
        // Cleared first so switching members does not add to the previous member's group rows.
        memberOfLayout?.removeAllViews()
        val inflater = requireActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // A null group list leaves the layout empty.
        for (pair in groups ?: ArrayList()) {
            // Inflated with attachToRoot false to get layout params from memberOfLayout, then
            // added by hand.
            val row = inflater.inflate(R.layout.simple_list_row, memberOfLayout, false)
            val titleView = row.findViewById(R.id.group_title_text_view) as TextView
            ViewUtils.setTextSafe(titleView, pair.value)
            memberOfLayout?.addView(row)
        }
    }

    /**
     * Defined as a field so onCreateView can attach the same listener to the list.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, rowId ->
        handleItemClick(parent, view, position, rowId)
    }

    private fun handleItemClick(parent: AdapterView<*>, view: View, position: Int, rowId: Long) {
        // The adapter is told first so the row highlight follows the click.
        adapter?.onRowClicked(view, position)
        // Assumes every adapter item is a UserProfile; any other type throws here.
        val member = parent.adapter.getItem(position) as UserProfile
        showMember(member)
        // Without a sliding panel in the layout, details change but nothing expands.
        if (panelView != null) {
            expandPanel()
        }
    }

    private fun selectFirstMember() {
        // With no adapter or no rows, the previously shown details stay on screen.
        if ((membersList?.adapter?.count ?: 0) <= 0) {
            return
        }

        var member = membersList?.adapter?.getItem(0)
        val profile = member as UserProfile
        showMember(profile)
    }

    private var titleLayout: RelativeLayout? = null
    private var organizationLayout: RelativeLayout? = null
    private var professionLayout: RelativeLayout? = null
    private var addressLayout: RelativeLayout? = null
    private var phoneLayout: RelativeLayout? = null
    private var biographyLayout: LinearLayout? = null
    private var personalInfoLayout: LinearLayout? = null

    private fun setMembers(members: ArrayList<UserProfile>?) {
        if (members == null) return

        adapter = MemberAdapter(requireActivity(), members)
        membersList?.adapter = adapter


        // Marks the adapter's first member as selected, then selectFirstMember shows the details
        // of row 0.
        adapter?.setSelectedMember(adapter?.firstMember(), true)
        selectFirstMember()
    }

    private fun showMember(member: UserProfile) {
        ViewUtils.setTextSafe(nameView, member.getDisplayName())

        // Each emptiness result is computed once and reused both for its own row and for the
        // personal info block.
        val isTitleNullOrEmpty = ViewUtils.isNullOrEmpty(member.getTitle())
        val isOrganizationNullOrEmpty = ViewUtils.isNullOrEmpty(member.getOrganization())
        val isProfessionNullOrEmpty = ViewUtils.isNullOrEmpty(member.getOccupation())
        val isAddressNullOrEmpty = ViewUtils.isNullOrEmpty(member.getAddress())
        val isPhoneNullOrEmpty = ViewUtils.isNullOrEmpty(member.getPhone())
        val isBiographyNullOrEmpty = ViewUtils.isNullOrEmpty(member.getBiography())

        ViewUtils.setVisibleOrGone(titleLayout, !isTitleNullOrEmpty)
        ViewUtils.setTextSafe(titleView, member.getTitle())

        ViewUtils.setVisibleOrGone(organizationLayout, !isOrganizationNullOrEmpty)
        ViewUtils.setTextSafe(organizationView, member.getOrganization())

        ViewUtils.setVisibleOrGone(professionLayout, !isProfessionNullOrEmpty)
        ViewUtils.setTextSafe(professionView, member.getOccupation())

        ViewUtils.setVisibleOrGone(addressLayout, !isAddressNullOrEmpty)
        ViewUtils.setTextSafe(addressView, member.getAddress())

        ViewUtils.setVisibleOrGone(phoneLayout, !isPhoneNullOrEmpty)
        ViewUtils.setTextSafe(phoneView, member.getPhone())

        ViewUtils.setVisibleOrGone(biographyLayout, !isBiographyNullOrEmpty)
        ViewUtils.setTextSafe(biographyView, member.getBiography())

        // Hidden only when organization, profession, address and phone are all empty; e.g. a
        // member with only a title and biography shows no personal info block.
        ViewUtils.setVisibleOrGone(personalInfoLayout, !(isOrganizationNullOrEmpty&&isProfessionNullOrEmpty&&isAddressNullOrEmpty&&isPhoneNullOrEmpty))

        showGroups(member.getGroups())
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.member_fragment_layout, parent, false)
        // Stored in the inherited field that handleItemClick checks before expanding.
        panelView = rootView.findViewById(R.id.sliding_panel_member)
        membersList = rootView.findViewById(R.id.member_list_view) as ListView
        membersList?.onItemClickListener = itemClickListener

        organizationView = rootView.findViewById(R.id.member_organization_text_view) as TextView
        professionView = rootView.findViewById(R.id.member_profession_text_view) as TextView
        addressView = rootView.findViewById(R.id.member_address_text_view) as TextView
        phoneView = rootView.findViewById(R.id.member_phone_text_view) as TextView
        biographyView = rootView.findViewById(R.id.biography_text_view) as TextView
        titleView = rootView.findViewById(R.id.member_title_text_view) as TextView
        nameView = rootView.findViewById(R.id.member_name_text_view) as TextView
        memberOfLayout = rootView.findViewById(R.id.member_of_linear_layout) as LinearLayout

        titleLayout = rootView.findViewById(R.id.member_title_relative_layout) as RelativeLayout
        organizationLayout = rootView.findViewById(R.id.member_organization_relative_layout) as RelativeLayout
        professionLayout = rootView.findViewById(R.id.member_profession_relative_layout) as RelativeLayout
        addressLayout = rootView.findViewById(R.id.member_address_relative_layout) as RelativeLayout
        phoneLayout = rootView.findViewById(R.id.member_phone_relative_layout) as RelativeLayout
        biographyLayout = rootView.findViewById(R.id.biographyLinearLayout) as LinearLayout
        personalInfoLayout = rootView.findViewById(R.id.memberPersonalInfoLinearLayout) as LinearLayout

        return rootView
    }

    override fun onCollapseRequested() {

        // isTabBarShown is set by showTabs; in that state collapsing restores the tab layout and
        // goes to the home tab instead of collapsing the panel.
        if (isTabBarShown

        ) {
            val tabsActivity = activity
            if (tabsActivity is LB_Activity_Tabs) {
                (tabsActivity as LB_Activity_Tabs).setTabLayoutVisibility(true, true)
                (tabsActivity as LB_Activity_Tabs).showHomeTab()
            }
        } else {
            collapsePanel()
        }
    }

    public override fun showTabs(activityTabs: LB_Activity_Tabs) {
        // The flag is set before the layout changes; showTabs passes false as the first argument
        // where onCollapseRequested passes true.
        setTabBarShown(true)
        activityTabs.setTabLayoutVisibility(false, true)
    }
}
