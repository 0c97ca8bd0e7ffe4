/*
 * Presents a dialog fragment with up to two swipeable tabs, one listing members and one listing
 * teams, from which the user picks who a node is shared with. Each page is a ShareMembersFragment
 * whose adapter reports selections back to this dialog through ListCallback. onListLoaded replaces
 * the selected members and onListChanged replaces the selected teams, and each update refreshes
 * the matching tab's count and the share button's enabled state. The share button hands both
 * selections and nodeId to the PromptCallback, while cancel dismisses the dialog. A list gets a
 * tab only when it holds more than one item, and the counts leave out its first item, which
 * decides the page's adapter.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.adapters.ShareNoteMembersAdapter
import app.adapters.ShareNoteTeamsAdapter
import app.callbacks.ListCallback
import app.callbacks.PromptCallback
import app.resources.ViewIds
import app.util.ViewUtils
import com.alsavio.R
import com.google.android.material.tabs.TabLayout
import java.util.HashMap

/**
 * Every constructor parameter has a default, so the class can also be created with no arguments.
 * Such an instance has empty lists and therefore shows no tabs.
 */
class ShareNoteDialog(
    private val usersList: ArrayList<Any> = ArrayList(),
    private val teamsList: ArrayList<Any> = ArrayList(),
    private val shareCallback: PromptCallback = PromptCallback { _, _, _, _ -> },
    private val nodeId: String = ""
) : AppCompatDialogFragment(),
          ListCallback {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    // Replaced, not copied, by onListLoaded. It starts empty, so a fresh dialog has no selection.
    private var selectedUsers  = ArrayList<String>()
    // Replaced, not copied, by onListChanged.
    private var selectedTeams  = ArrayList<String>()

    /**
     * Position 0 gets the members title when the members tab is shown; any other tab gets the teams title.
     */
    private fun updateTabTitle(position: Int) {
        var tabTitle = ""

        if(position == 0 && usersList.size > 1) {
            tabTitle = buildMembersTabTitle()
        } else {
            tabTitle = buildTeamsTabTitle()
        }

        try{
            // tabLayout is null before onViewCreated, and getTabAt returns null for a position
            // with no tab. In either case the titles stay unchanged.
            val customTabMembers = tabLayout?.getTabAt(position)
            customTabMembers?.let { customTabMembers.text = tabTitle }
        }
        catch (e:Exception){
            // Failures while updating the tab title are ignored
        }
    }

    private fun onCancelClick(view: View?) {
        dismiss()
    }

    private fun onShareClick(view: View?) {
        shareCallback.onPrompt(this, getSelectedUsers(), getSelectedTeams(), nodeId)
    }

    private fun buildTeamsTabTitle(): String {
        // The count leaves out the list's first item. For example, 2 selected teams out of a
        // teamsList of 5 appends " (2/4)" to the TEAMS string.
        return context?.getString(R.string.TEAMS) + " (${selectedTeams.size}/${teamsList.size - 1})"
    }

    private fun buildMembersTabTitle(): String {
        return context?.getString(R.string.MEMBERS) + " (${selectedUsers.size}/${usersList.size - 1})"
    }

    // The share button is enabled when at least one member or one team is chosen.
    private fun hasSelection(): Boolean {
        return selectedUsers.size > 0 || selectedTeams.size > 0
    }

    // Receives the members selection from the members page. The list object itself is stored, so
    // getSelectedUsers returns that same object.
    override fun onListLoaded(users: ArrayList<String>) {
        selectedUsers = users

        updateTabTitle(0)
        // view is null until onCreateView has returned; in that case null is passed to
        // setEnabledWithAlpha.
        ViewUtils.setEnabledWithAlpha(view?.findViewById<View>(ViewIds.share_button), hasSelection())
    }

    // Returns the stored list itself, not a copy.
    fun getSelectedTeams(): ArrayList<String> {
        return selectedTeams
    }

    fun getSelectedUsers(): ArrayList<String> {
        return selectedUsers
    }

    override fun onListChanged(teams: ArrayList<String>) {
        selectedTeams = teams

        // The teams tab is index 1 when a members tab precedes it and index 0 otherwise, which
        // matches how onViewCreated numbers the pages.
        updateTabTitle(if (usersList.size > 1) 1 else 0)
        ViewUtils.setEnabledWithAlpha(view?.findViewById<View>(ViewIds.share_button), hasSelection())
    }

    // One page of the pager, showing either the members list or the teams list depending on the
    // list's first item.
    class ShareMembersFragment(private val items: ArrayList<Any>? = null, private val shareCallback: ListCallback? = null) : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_collection_object, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

            // Returns without setting an adapter when the fragment has no context, no items or no
            // callback (a page the framework rebuilt with its no-argument constructor).
            context ?: return

            items ?: return
            val shareCallback = shareCallback ?: return

            view.findViewById<ListView>(R.id.share_note_members_list_view).adapter = run {
                items?.let {
                    // The first item is compared with the ALL_TEAMS and ALL_USERS strings to pick
                    // the adapter, and any other first item leaves the list view without an
                    // adapter. Reading index 0 relies on the dialog creating pages only for lists
                    // with more than one item.
                    when(items[0]) {
                        requireContext().getString(R.string.ALL_TEAMS) -> {
                            ShareNoteTeamsAdapter(requireContext(), items, shareCallback)
                        }

                        requireContext().getString(R.string.ALL_USERS) -> {
                            ShareNoteMembersAdapter(requireContext(), items, shareCallback)
                        }

                        else -> {
                            null
                        }
                    }
                }
            }
        }
    }

    // Both maps are keyed by page index, from 0 to count - 1. getItem builds a new page fragment
    // for the list at that index each time the pager asks for one.
    class SharePagerAdapter(fm: FragmentManager, val items: HashMap<Int, ArrayList<Any>>, private val shareCallback: ListCallback, private val tabTitles: HashMap<Int, String>) :
        FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return items.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Titles are read when setupWithViewPager fills the tabs. Later count changes are
            // written directly to the tabs by updateTabTitle.
            return tabTitles[position].toString()
        }

        override fun getItem(position: Int): Fragment {
            val objects = items[position]
            return ShareMembersFragment(
                objects,
                shareCallback
            )
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.share_note_tabbed_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the initial share button state from the selections held so far, which are empty on
        // a fresh dialog.
        ViewUtils.setEnabledWithAlpha(this.view?.findViewById<View>(ViewIds.share_button), hasSelection())

        val usersTabs = HashMap<Int, ArrayList<Any>>()
        val usersTabTitles = HashMap<Int, String>()

        // tabIndex advances only after a members tab is added. With a usersList of 1 item and a
        // teamsList of 3, the teams page takes index 0 and the pager has one page.
        var tabIndex = 0

        if (usersList.size > 1) {
            usersTabs.put(tabIndex, usersList)
            usersTabTitles.put(tabIndex, buildMembersTabTitle())
            tabIndex++
        }

        if (teamsList.size > 1) {
            usersTabs.put(tabIndex, teamsList)
            usersTabTitles.put(tabIndex, buildTeamsTabTitle())
        }


        viewPager = view.findViewById(R.id.pager)
        // childFragmentManager is used because the page fragments are nested inside this dialog
        // fragment.
        viewPager?.adapter = SharePagerAdapter(childFragmentManager, usersTabs, this, usersTabTitles)

        tabLayout = view.findViewById(R.id.share_post_it_tab_layout)
        tabLayout?.setupWithViewPager(viewPager)

        requireView().findViewById<TextView>(ViewIds.cancel_button).setOnClickListener { onCancelClick(it) }

        // Sharing does not dismiss the dialog here; only cancel does.
        requireView().findViewById<TextView>(ViewIds.share_button).setOnClickListener {
            this.onShareClick(it)
        }
    }
}
