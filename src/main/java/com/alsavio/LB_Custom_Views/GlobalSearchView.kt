/*
 * Implements a search panel that takes a query, keeps the last three queries in shared preferences
 * and can narrow a search to selected committees. Typing in either edit text updates one shared
 * query string and enables the search or launch button once it reaches three characters.
 * Submitting goes through search, which records the query, asks the host to close the panel and
 * passes the query to the send callback, together with committee ids when advanced mode is on.
 * History entries are encrypted and Base64-encoded on save and read back on each refresh, so the
 * rows show what preferences held at the last refresh. Committee rows are built from the groups
 * captured in setCallbacks, so that call must come before the advanced panel can list anything.
 */
package com.alsavio.LB_Custom_Views

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import app.callbacks.JsonCallback
import app.callbacks.StateCallback
import app.meeting.Committee
import app.meeting.SessionGroups
import app.security.AesGcmCipher
import app.session.LocalGroupsManager
import app.util.ViewUtils
import org.json.JSONArray

/**
 * The constructor inflates the whole layout, so every view field is assigned before any public
 * method can be called.
 */
class GlobalSearchView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var rootLayout: LinearLayout? = null

    /**
     * Both callbacks stay null until setCallbacks runs; until then, closing and submitting change
     * only this view's own state.
     */
    private var closeSearchCallback: StateCallback? = null
    private var sendSearchQueryCallback: JsonCallback? = null

    /**
     * Newest first, as loaded by refreshSearchHistory; null until the panel is first opened.
     */
    private var searchHistory: ArrayList<String>? = null
    private var searchButton: Button? = null
    private var launchAdvancedSearchButton: Button? = null
    private var deleteSearchHistoryButton: Button? = null
    private var searchIndicatorTextView: TextView? = null
    private var firstSearchHistory: TextView? = null
    private var secondSearchHistory: TextView? = null
    private var thirdSearchHistory: TextView? = null
    private var chooseCaLayout: LinearLayout? = null
    private var lastSearchesLayout: LinearLayout? = null
    private var advancedSearchLayout: LinearLayout? = null
    private var searchBarLayout: RelativeLayout? = null
    private var searchViewDownPartLayout: LinearLayout? = null

    private var sessionGroups: SessionGroups? = null
    /**
     * True until populateCommittees has run once; on that first pass every committee is
     * preselected.
     */
    private var initialLoad = true
    /**
     * The launch button is enabled only when both flags are true; hasEnoughQuery follows the
     * advanced edit text alone.
     */
    private var hasEnoughQuery = false
    private var hasSelectedCa = false
    /**
     * Committee nids chosen in the advanced panel. The list outlives rebuilds of the committee
     * rows, so later passes restore each row's state from it.
     */
    private val selectedCaIds = ArrayList<String>()

    var searchEditText: EditText? = null
    private var advancedSearchEditText: EditText? = null
    /**
     * Shared by both edit texts, so whichever watcher fired last sets it. The send callback
     * receives this value, while search uses its own argument only for history.
     */
    private var searchQuery: String = ""
    /**
     * Nullable; search treats null like false because it checks for true.
     */
    private var advancedSearch: Boolean? = false

    init {
        setupViews()
    }

    private fun setupViews() {
        View.inflate(context, R.layout.global_search_layout, this)

        rootLayout = findViewById(R.id.globalSearchRootView)
        val searchQueryLinearLayout = findViewById<LinearLayout>(R.id.search_query_linear_layout)
        val cancelSearchTextView = findViewById<TextView>(R.id.cancel_search_text_view)

        cancelSearchTextView.setOnClickListener { closeSearchCallback?.onStateChanged(true) }

        searchIndicatorTextView = findViewById(R.id.search_indication_text_view)

        // Tapping the query row repeats the current query; empty text does nothing.
        searchQueryLinearLayout.setOnClickListener {
            if (!ViewUtils.isNullOrEmpty(searchQuery)) {
                search(searchQuery)
            }
        }

        firstSearchHistory = findViewById(R.id.first_search_history)
        secondSearchHistory = findViewById(R.id.second_search_history)
        thirdSearchHistory = findViewById(R.id.third_search_history)
        val firstSearchHistoryLayout = findViewById<RelativeLayout>(R.id.first_search_history_layout)
        val secondSearchHistoryLayout = findViewById<RelativeLayout>(R.id.second_search_history_layout)
        val thirdSearchHistoryLayout = findViewById<RelativeLayout>(R.id.third_search_history_layout)
        lastSearchesLayout = findViewById(R.id.lastSearchesLinearLayout)

        // Each history row finds its TextView by the tag search_history_item. Setting the edit
        // text first runs the watcher, so searchQuery matches the row before search sends it.
        val onHistoryItemTouch = View.OnClickListener { v ->
            val historyFlag = v.findViewWithTag<View>("search_history_item")
            if (historyFlag != null) {
                val query = (historyFlag as TextView).text.toString()
                searchEditText?.setText(query)
                search(query)
            }
        }

        firstSearchHistoryLayout.setOnClickListener(onHistoryItemTouch)
        secondSearchHistoryLayout.setOnClickListener(onHistoryItemTouch)
        thirdSearchHistoryLayout.setOnClickListener(onHistoryItemTouch)

        val dimmedPartView = findViewById<View>(R.id.dimmed_part_view)
        // The close flag is true only when the host is LB_Activity_Tabs, the same rule search
        // uses.
        dimmedPartView.setOnClickListener { closeSearchCallback?.onStateChanged(context is LB_Activity_Tabs) }

        searchButton = findViewById(R.id.search_button)

        val advancedSearchButton = findViewById<Button>(R.id.advanced_search_button)
        advancedSearchButton.setOnClickListener { showAdvancedSearch() }

        searchBarLayout = findViewById(R.id.search_bar_relative_layout)

        deleteSearchHistoryButton = findViewById(R.id.deleteSearchHistoryButton)
        deleteSearchHistoryButton?.setOnClickListener { clearSearchHistory() }
        searchButton?.setOnClickListener { search(searchQuery) }

        advancedSearchLayout = findViewById(R.id.advanced_search_linear_layout)
        val closeAdvancedSearchLayout = findViewById<LinearLayout>(R.id.close_advanced_search_linear_layout)
        closeAdvancedSearchLayout.setOnClickListener { hideAdvancedSearch() }

        chooseCaLayout = findViewById(R.id.choose_ca_linear_layout)
        launchAdvancedSearchButton = findViewById(R.id.launch_advanced_search_button)

        // Restores the search bar that showAdvancedSearch hid. search then hides the advanced
        // layout, while advancedSearch stays true, so the selected ids are sent.
        launchAdvancedSearchButton?.setOnClickListener {
            ViewUtils.setViewVisibility(searchBarLayout, View.VISIBLE)
            search(searchQuery)
        }

        searchViewDownPartLayout = findViewById(R.id.search_view_down_part_linear_layout)
        searchEditText = findViewById(R.id.searchEditText)
        // Focus is cleared before the focus listener is attached, so setup does not open the
        // panel.
        searchEditText?.clearFocus()

        searchEditText?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus -> if (hasFocus) openSearch() }

        advancedSearchEditText = findViewById(R.id.advancedSearchEditText)
        // The click listener covers taps while the field already has focus, when no focus change
        // fires.
        searchEditText?.setOnClickListener { openSearch() }

        setupTextWatchers()
    }

    private fun setupTextWatchers() {
        // Returns true for the search action even below three characters, so the action counts as
        // handled without a search.
        searchEditText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchQuery.length >= 3)
                    search(searchEditText?.text.toString())
                return@setOnEditorActionListener true
            }
            false
        }

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchQuery = s.toString()
                // Example: typing "ab" shows the help hint in the light color and disables the
                // button; a third letter switches to the element hint in black and enables it.
                val hasEnoughCharacters = searchQuery.length >= 3

                val hint: String
                if (hasEnoughCharacters) {
                    hint = context.getString(R.string.SEARCH_ELEMENT, s.toString())
                    ViewUtils.setTextSafe(searchIndicatorTextView, hint)
                    searchIndicatorTextView?.setTextColor(ViewUtils.getColorSafe(context, R.color.black))
                } else {
                    hint = context.getString(R.string.SEARCH_HELP)
                    ViewUtils.setTextSafe(searchIndicatorTextView, hint)
                    searchIndicatorTextView?.setTextColor(
                        ViewUtils.getColorSafe(
                            context,
                            R.color.kLightTextColor
                        )
                    )
                }

                ViewUtils.setEnabledWithAlpha(searchButton, hasEnoughCharacters)
            }

            override fun afterTextChanged(s: Editable) {}
        })

        advancedSearchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchQuery = s.toString()
                // Example: with one committee selected and "abc" typed, the launch button enables;
                // deleting a letter disables it again.
                hasEnoughQuery = s.length >= 3
                ViewUtils.setEnabledWithAlpha(launchAdvancedSearchButton, hasSelectedCa && hasEnoughQuery)
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun search(query: String) {
        // The type check guards the cast, since the view can be created with a context that is not
        // an Activity.
        if (context is Activity)
            ViewUtils.hideKeyboard(context as Activity, this)

        // The close callback fires before the query is sent, and the advanced layout is hidden in
        // every case.
        addToSearchHistory(query)
        closeSearchCallback?.onStateChanged(context is LB_Activity_Tabs)
        ViewUtils.setViewVisibility(advancedSearchLayout, View.GONE)

        var caIds: JSONArray? = null
        // caIds stays null for a plain search, so the callback receives null instead of an array
        // in that mode.
        if (advancedSearch == true)
            caIds = buildCaIds()

        sendSearchQueryCallback?.onJsonLoaded(searchQuery, caIds)
    }

    // Entries are stored encrypted and Base64-encoded; the most recent one is under "userSearchHistory3".
    private fun loadSearchHistory(): java.util.ArrayList<String> {
        val searchHistoryList = java.util.ArrayList<String>()
        val preferences = context.getSharedPreferences(
            "lbSharedPreferencesFileTag", Context.MODE_PRIVATE
        )

        val firstHistoryEncrypted = preferences.getString("userSearchHistory1", null)
        val secondHistoryEncrypted = preferences.getString("userSearchHistory2", null)
        val thirdHistoryEncrypted = preferences.getString("userSearchHistory3", null)

        val encryptedList = java.util.ArrayList<String>()
        if (thirdHistoryEncrypted != null)
            encryptedList.add(thirdHistoryEncrypted)
        if (secondHistoryEncrypted != null)
            encryptedList.add(secondHistoryEncrypted)
        if (firstHistoryEncrypted != null)
            encryptedList.add(firstHistoryEncrypted)

        // An entry that fails Base64 decoding or decryption is skipped, so the result can hold
        // fewer than three items while the other entries still load.
        for (b64 in encryptedList) {
            try {
                val decoded = Base64.decode(b64, Base64.DEFAULT)
                try {
                    val decrypted = AesGcmCipher.getInstance(context).decrypt(decoded)
                    searchHistoryList.add(String(decrypted, Charsets.UTF_8))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }

        return searchHistoryList
    }

    /**
     * Moves a repeated query to the front and caps the list at three. Example: history [b, c, d]
     * with query c becomes [c, b, d]; with query e it becomes [e, b, c, d] and then [e, b, c].
     */
    private fun addToSearchHistory(query: String) {
        var newQuery = query

        if (searchHistory != null && searchHistory!!.contains(query))
            searchHistory!!.remove(query)

        val newSearchHistory = java.util.ArrayList<String>()
        newSearchHistory.add(newQuery)

        // When the history has not been loaded yet, the new list holds only the query.
        searchHistory?.let { newSearchHistory.addAll(it) }

        // Dropping one item is enough because the loaded history has at most three entries.
        if (newSearchHistory.size > 3) {
            newSearchHistory.removeAt(newSearchHistory.size - 1)
        }

        // The searchHistory field is not replaced here; the rows change only on the next
        // refreshSearchHistory, which reads back from preferences.
        saveSearchHistory(newSearchHistory)
    }

    private fun saveSearchHistory(history: java.util.ArrayList<String>?) {
        if (history == null)
            return

        val preferences = context.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
        val editor = preferences.edit()

        var i = 0
        val max = history.size
        while (i < max) {
            val query = history[i]
            // Each entry is encrypted on its own, so loadSearchHistory can decode each key
            // separately.
            val encryptedBase64 = Base64.encodeToString(
                AesGcmCipher.getInstance(context).encrypt(query.toByteArray(Charsets.UTF_8)),
                Base64.DEFAULT
            )

            // The newest query goes to the third key, the oldest to the first.
            var targetEntry: String? = null
            when (i) {
                0 -> targetEntry = "userSearchHistory3"
                1 -> targetEntry = "userSearchHistory2"
                2 -> targetEntry = "userSearchHistory1"
            }

            // Keys past the list's size are not written and keep their earlier value; a fourth
            // item would have no key and is skipped.
            targetEntry?.let {
                editor.putString(it, encryptedBase64)
            }

            i++
        }

        editor.apply()
    }

    /**
     * The clicked frame's tag holds the selection flag set in populateCommittees, and the flag is
     * flipped first. The row's Committee is then found by walking up to the view with id
     * select_ca_view_parent. If no such ancestor or no Committee tag exists, only the flag
     * changes.
     */
    private fun toggleCommittee(view: View) {
        val wasSelected = view.tag as Boolean
        ViewUtils.setViewTag(view, !wasSelected)

        val parentView = findParentById(view, R.id.select_ca_view_parent) as View? ?: return
        val committee = parentView.tag as? Committee ?: return

        val selectCaImageView = view.findViewById<View>(R.id.select_ca_image_view) as ImageView
        val downView = view.findViewById<View>(R.id.down_view)

        if (!wasSelected) {
            // The contains checks keep the list free of duplicates when a toggle repeats a state
            // already recorded.
            if (!selectedCaIds.contains(committee.committeeNid))
                selectedCaIds.add(committee.committeeNid)
            markSelected(selectCaImageView, downView)
        } else {
            if (selectedCaIds.contains(committee.committeeNid))
                selectedCaIds.remove(committee.committeeNid)
            markUnselected(selectCaImageView, downView)
        }
        // Recomputed from the list, so unchecking the last committee disables the launch button.
        hasSelectedCa = selectedCaIds.size > 0
        ViewUtils.setEnabledWithAlpha(launchAdvancedSearchButton, hasSelectedCa && hasEnoughQuery)
    }

    private fun markSelected(selectCaImageView: ImageView?, downView: View) {
        downView.background = context.getDrawable(R.drawable.delete_note_selected_full_round_border)
        selectCaImageView?.setImageResource(R.drawable.check_white)
    }

    private fun markUnselected(selectCaImageView: ImageView?, downView: View) {
        downView.background = context.getDrawable(R.drawable.select_delete_note_border)
        selectCaImageView?.setImageBitmap(null)
    }

    private val groupsSnapshot: SessionGroups?
        get() {
            val lbApp = LBApplication.getApplication(context)
            // Online mode reads the application's groupRepository; otherwise a local snapshot is
            // built. The getter runs on every read, but setCallbacks reads it only once.
            return if (lbApp != null && lbApp.isOnlineMode)
                LBApplication.getApplication(context)?.groupRepository
            else
                LocalGroupsManager(context).getGroupsSnapshot()
        }

    private fun clearSearchHistory() {
        val preferences = context?.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        // In SharedPreferences, putting null for a key removes it, and apply updates the in-memory
        // copy at once, so refreshSearchHistory below already reads an empty history.
        editor?.putString("userSearchHistory1", null)
        editor?.putString("userSearchHistory2", null)
        editor?.putString("userSearchHistory3", null)
        editor?.apply()
        ViewUtils.setViewVisibility(deleteSearchHistoryButton, View.GONE)
        ViewUtils.setViewVisibility(lastSearchesLayout, View.GONE)
        refreshSearchHistory()
    }

    private fun refreshSearchHistory() {
        searchHistory = loadSearchHistory()

        val searchHistoryItems = listOf(firstSearchHistory, secondSearchHistory, thirdSearchHistory)

        // Example: with two loaded entries, the list and the delete button show, rows one and two
        // show their texts and row three is gone.
        ViewUtils.setVisibleOrGone(lastSearchesLayout, (searchHistory?.size ?: 0) > 0)
        ViewUtils.setVisibleOrGone(deleteSearchHistoryButton, (searchHistory?.size ?: 0) > 0)

        for (i in searchHistoryItems.indices) {
            val historyItem = searchHistoryItems[i]
            if ((searchHistory?.size ?: 0) > i) {
                // Visibility is set on the parent row, the layout that holds the click listener.
                val historyItemParent = historyItem?.parent as View
                ViewUtils.setViewVisibility(historyItemParent, View.VISIBLE)

                val item = searchHistory?.get(i)
                ViewUtils.setTextSafe(historyItem, item)
            } else {
                val historyItemParent = historyItem?.parent as View
                ViewUtils.setViewVisibility(historyItemParent, View.GONE)
            }
        }
    }

    private fun populateCommittees(committees: ArrayList<Committee>) {
        // Rows are rebuilt from scratch on each call; selection carries over through
        // selectedCaIds, not through the old views.
        chooseCaLayout?.removeAllViews()

        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (committee in committees) {
            val inflatedView = inflater.inflate(
                R.layout.advanced_search_list_view_row_layout,
                null, false
            )

            val parentView = inflatedView as RelativeLayout
            val selectCaFrameLayout = parentView.findViewById<View>(R.id.select_ca_frame_layout) as FrameLayout
            val selectCaImageView = parentView.findViewById<View>(R.id.select_ca_image_view) as ImageView
            val downView = parentView.findViewById<View>(R.id.down_view)
            val caNameTextView = parentView.findViewById<View>(R.id.ca_name_text_view) as TextView
            ViewUtils.setTextSafe(caNameTextView, committee.committeeName)

            selectCaFrameLayout.setOnClickListener { toggleCommittee(it) }

            // On the first load every committee starts selected.
            if (initialLoad) {
                selectCaFrameLayout.tag = true
                selectedCaIds.add(committee.committeeNid)
            } else {
                // Later passes restore selection from the id list, so a committee chosen earlier
                // stays chosen when showAdvancedSearch rebuilds the rows.
                selectCaFrameLayout.tag = selectedCaIds.contains(committee.committeeNid)
            }

            if (selectedCaIds.contains(committee.committeeNid))
                markSelected(selectCaImageView, downView)
            else
                markUnselected(selectCaImageView, downView)

            // toggleCommittee reads this tag through findParentById to tell which committee a
            // click belongs to.
            parentView.tag = committee
            chooseCaLayout?.addView(parentView)
        }

        // Cleared only after the loop, so every committee in the first list is preselected.
        initialLoad = false
        hasSelectedCa = selectedCaIds.size > 0
        ViewUtils.setEnabledWithAlpha(launchAdvancedSearchButton, hasSelectedCa && hasEnoughQuery)
    }

    /**
     * Checks the view itself before its ancestors, and returns null once it reaches a parent that
     * is not a View.
     */
    private fun findParentById(view: View, targetId: Int): ViewParent? {
        if (view.id == targetId) {
            return view as ViewParent
        }

        val parent = view.parent as? View ?: return null
        return findParentById(parent, targetId)
    }

    private fun showAdvancedSearch() {
        setAdvancedSearch(true)
        ViewUtils.setViewVisibility(advancedSearchLayout, View.VISIBLE)
        ViewUtils.setViewVisibility(searchViewDownPartLayout, View.GONE)
        ViewUtils.setViewVisibility(searchBarLayout, View.GONE)
        // Setting the text fires the advanced watcher, which sets hasEnoughQuery before the next
        // line reads it.
        advancedSearchEditText?.setText(searchQuery)
        ViewUtils.setEnabledWithAlpha(launchAdvancedSearchButton, hasSelectedCa && hasEnoughQuery)

        val committees = java.util.ArrayList<Committee>()
        // Null when setCallbacks has not run or no groups were available; the committee rows are
        // then left as they were.
        val groups = sessionGroups?.groups
        if (groups != null) {
            for (groupId in groups.keys) {
                val group = groups[groupId]

                // Missing titles or nids become empty strings.
                val groupName = group?.title ?: ""
                val groupNid = group?.nid ?: ""

                committees.add(Committee(groupName, groupNid))
            }

            populateCommittees(committees)
        }
    }

    private fun hideAdvancedSearch() {
        advancedSearch = false
        ViewUtils.setViewVisibility(advancedSearchLayout, View.GONE)
        ViewUtils.setViewVisibility(searchViewDownPartLayout, View.VISIBLE)
        ViewUtils.setViewVisibility(searchBarLayout, View.VISIBLE)
    }

    /**
     * Ids for which ViewUtils.isInteger returns false are left out, so the array can hold fewer
     * entries than are selected.
     */
    private fun buildCaIds(): JSONArray {
        val caIds = JSONArray()
        for (selectedId in selectedCaIds) {
            if (ViewUtils.isInteger(selectedId)) {
                val num = Integer.valueOf(selectedId)
                caIds.put(num.toInt())
            }
        }
        return caIds
    }

    fun openSearch() {
        ViewUtils.setViewVisibility(this, View.VISIBLE)
        ViewUtils.setViewVisibility(searchViewDownPartLayout, View.VISIBLE)
        searchEditText?.requestFocus()
        refreshSearchHistory()
        // Unlike the watcher's three-character rule, any text enables the button here.
        ViewUtils.setEnabledWithAlpha(searchButton, searchQuery.length > 0)
    }

    fun setCallbacks(onCloseSearchView: StateCallback, onSendSearchQuery: JsonCallback) {
        // The groups are captured once here; later changes are seen only if setCallbacks runs
        // again.
        sessionGroups = groupsSnapshot
        closeSearchCallback = onCloseSearchView
        sendSearchQueryCallback = onSendSearchQuery
    }

    fun setDownPartVisible(visible: Boolean) {
        ViewUtils.setVisibleOrGone(searchViewDownPartLayout, visible)
    }

    fun hideDownPartOnLayout() {
        rootLayout?.requestFocus()
        // Runs on the next layout pass only: the listener removes itself first, then clears the
        // edit text's focus and hides the lower part.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                searchEditText?.clearFocus()
                ViewUtils.setViewVisibility(searchViewDownPartLayout, View.GONE)
            }
        })
    }

    /**
     * Only sets the flag; unlike showAdvancedSearch and hideAdvancedSearch, it changes no
     * visibility.
     */
    fun setAdvancedSearch(advancedSearch: Boolean?) {
        this.advancedSearch = advancedSearch
    }
}
