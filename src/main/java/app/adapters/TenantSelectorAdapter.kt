package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

import app.session.OfflineSyncController
import app.util.ViewUtils

/**
 * Expandable list adapter to display the tenants grouped by name, with support for filtering
 * the groups and the tenants they contain.
 */
class TenantSelectorAdapter(private val context: Context, private var items: HashMap<String, ArrayList<String>>):
    BaseExpandableListAdapter(), Filterable {

    // [HashMap] to store the items and keep a copy for filtering
    private val originalItems = items
    // [Int] to store the resource id for the layout to be used for the items
    private val itemLayoutId = R.layout.tenant_selector_item
    // [Int] to store the resource id for the layout to be used for the groups
    private val groupLayoutId = R.layout.tenant_selector_group
    // [Filter] to keep the groups whose name or items contain the filter text
    private var filter: Filter = object : Filter() {
        // A group is kept whole, with all its tenants, when its name or any tenant contains the
        // text. The match is case-sensitive. Filtering "ac" keeps {"Acme": ["x"], "b":
        // ["pacific"]} only for "b", because "Acme" has a capital A. An empty text matches every
        // group.
        override fun performFiltering(sequence: CharSequence?): Filter.FilterResults {
            val results = FilterResults()
            // Update the results
            results.apply {
                // Create a [HashMap] to store the filtered list
                val filteredList = HashMap<String, ArrayList<String>>()
                if (sequence != null) {
                    for (entry in originalItems.entries) {
                        // Check if the group name contains the string to filter
                        if (entry.key.contains(sequence)) {
                            // The kept list is the same instance stored in originalItems, not a
                            // copy.
                            filteredList[entry.key] = entry.value
                        } else {
                            // The loop goes on after a match. Writing the same key again only
                            // replaces it with the same list.
                            for (item in entry.value) {
                                if (item.contains(sequence)) {
                                    filteredList[entry.key] = entry.value
                                }
                            }
                        }

                    }
                    // Add the filtered list to the results
                    values = filteredList
                    // Add the number of elements in the filtered list to the results
                    count = filteredList.size
                } else {
                    // Without a filter text every group is kept
                    values = originalItems
                    count = originalItems.size
                }
            }
            return results
        }

        // Zero results invalidate the list instead of just refreshing it.
        @Suppress("UNCHECKED_CAST")
        override fun publishResults(seq: CharSequence?, results: Filter.FilterResults) {
            // Replace the displayed items with the filtered ones
            items = results.values as HashMap<String, ArrayList<String>>
            // Check if there is at least 1 result
            if (results.count > 0) {
                // Notify the application that the list has changed
                this@TenantSelectorAdapter.notifyDataSetChanged()
            } else {
                // Notify the application that IDs and properties of items have changed
                this@TenantSelectorAdapter.notifyDataSetInvalidated()
            }
        }
    }

    override fun getFilter(): Filter = filter

    override fun getGroupCount(): Int  = items.keys.size
    /**
     * Group order follows the HashMap key order, not any sort. Every lookup rebuilds the key list,
     * so positions match only while items is unchanged.
     */
    override fun getGroup(groupPosition: Int): Any = ArrayList(items.keys)[groupPosition]
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()
    override fun hasStableIds() = false
    /**
     * The id is the decimal digits of both positions joined together. For example, group 3 and
     * child 4 give 34.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = "$groupPosition$childPosition".toLong()


    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // A missing group or child gives "" instead of null. isChildSelectable treats "" as not
        // selectable.
        return items[ArrayList(items.keys)[groupPosition]]?.get(childPosition) ?: ""
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return items[ArrayList(items.keys)[groupPosition]]?.size ?: 0
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {

        val groupName = ArrayList(items.keys)[groupPosition]
        // Obtain the layout inflater
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Obtain the view for the row
        val rowView = inflater.inflate(groupLayoutId, parent, false)
        // Get the text view to set the group name
        val textView = rowView.findViewById<TextView>(R.id.item_text)
        // Set the text of the text view
        textView.text = groupName
        // Set the tag for the row view
        rowView.tag = groupName
        return rowView
    }

    /**
     * The session identifier is the key whose value is this tenant in any repository's groups.
     * When several repositories match, the last one wins. When none matches, "" is looked up. The
     * result is true when the found entry's first element differs from the current session's base
     * URL. A missing entry also gives true, unless that base URL is null as well.
     */
    private fun isNotCurrentTenant(tenant: String): Boolean {
        val current = (LBApplication.getApplication(context)?.groupRepositories ?: HashMap())
        var sessionIdentifier = ""
        current.forEach { (_, repo) ->
            ViewUtils.findKeyByValue(repo.groups, tenant)?.let { key ->
                sessionIdentifier = key
            }
        }
        val entry = OfflineSyncController.findGroupEntry(sessionIdentifier,
            LBApplication.getApplication(context)?.groupRepositories)
        return entry?.get(0) != LBApplication.getApplication(context)?.groupRepository?.session?.baseUrl
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val groupItems = items[ArrayList(items.keys)[groupPosition]]
        val tenant = groupItems?.get(childPosition) ?: ""
        // Obtain the layout inflater
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Obtain the view for the row
        val rowView = inflater.inflate(itemLayoutId, parent, false)
        // Set up the views for the items
        val textView = rowView.findViewById<TextView>(R.id.item_text)
        val imageView = rowView.findViewById<ImageView>(R.id.tenant_logo)
        // The logo is the thumbnail of the last meeting titled like this tenant. Without one, the
        // layout's default image stays.
        loadLogo(tenant, imageView)
        textView.text = tenant
        // The container is INVISIBLE rather than GONE for the current tenant, so the text keeps
        // its position.
        if (!isNotCurrentTenant(tenant)) {
            val cloudVisible = rowView.findViewById<FrameLayout>(R.id.item_image_container)
            cloudVisible.visibility = View.INVISIBLE
        }
        // Set the tenant name as the tag for the row view
        rowView.tag = tenant
        return rowView
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Rows whose tenant text is empty cannot be selected.
        return (items[ArrayList(items.keys)[groupPosition]]?.get(childPosition) ?: "").isNotEmpty()
    }

    companion object {
        /**
         * Method to group the given titles by the group key of the meetings with the same title;
         * titles of meetings without a group key are put under [R.string.OTHERS]
         *
         * @param meetings [ArrayList] with the titles to be grouped
         *
         * @return [HashMap] to store the titles to be displayed grouped by key
         */
        fun groupItems(context: Context, meetings: ArrayList<String>): HashMap<String, ArrayList<String>> {
            // Keys are the meetings' file URLs. Every title is compared with every meeting. A
            // title is added once for each meeting bearing it, so duplicate titles and shared
            // titles repeat it. For example, titles ["A"] and two meetings titled "A" with URLs u1
            // and u2 give {u1: ["A"], u2: ["A"]}.
            val grouped = HashMap<String, ArrayList<String>>()
            // Iterate the titles to obtain the grouped tenants
            meetings.forEach { title ->
                val meetingsList = LBApplication.getApplication(context)?.allMeetings ?: ArrayList()
                meetingsList.forEach{ meetingInfo ->
                    // Only group the meetings with the current title
                    if(meetingInfo.title == title) {
                        // Check if the meeting has a file URL
                        val fileUrl = meetingInfo.fileUrl
                        // A null or empty file URL puts the title under the localized OTHERS key.
                        val groupList = if(fileUrl?.isNotEmpty() == true) {
                            // Check if it is necessary to create the [HashMap] List
                            if (grouped[fileUrl].isNullOrEmpty()) {
                                // Create the [HashMap] List
                                grouped[fileUrl] = ArrayList()
                            }
                            grouped[fileUrl]
                        } else {
                            val key = context.resources.getString(R.string.OTHERS)
                            // Check if it is necessary to create the [HashMap] List
                            if (grouped[key].isNullOrEmpty()) {
                                // Create the [HashMap] List
                                grouped[key] = ArrayList()
                            }
                            grouped[key]
                        }
                        // Add the title if the [ArrayList] of its group exists
                        groupList?.add(title)
                    }
                }
            }
            return grouped
        }
    }

    private fun loadLogo(tenant: String?, imageView: ImageView) {
        LBApplication.getApplication(context)?.allMeetings?.forEach { meeting ->
            val bitmap = meeting.thumbnail
            if(meeting.title == tenant && bitmap != null) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
