/*
 * Runs a global search and shows its results in a paged list, where a clicked row opens a details
 * view for an announcement, poll or survey node, or opens a file document in an embedded PDF
 * viewer. onCreate reads the query and filter from the intent, and runSearch starts a SearchTask,
 * which calls back into showSearchResults or showEmptyState. The list's scroll listener asks for
 * the next page, and currentPage, loadingMore and resultItems are shared between those calls.
 * processItemClick records the clicked node in selectedItem and selectedItemType, which onResult
 * later uses to reopen the details once a posted comment succeeds.
 */
package com.alsavio.LB_Activities

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.ToolDetailsView
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.CountryContacts.VoteKind
import com.alsavio.R
import app.resources.ViewIds
import app.adapters.ToolsListAdapter
import app.callbacks.JsonCallback
import app.callbacks.ResultCallback
import app.callbacks.StateCallback
import app.dialogs.CustomDialog
import app.belvenor.WebServiceClient
import app.meeting.FileDocument
import app.meeting.SearchResult
import app.node.AnnouncementNode
import app.node.LocalNode
import app.node.SurveyNode
import app.node.VoteNode
import app.session.LocalDocumentManager
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import app.util.ViewUtils
import app.util.MeetingViewUtils
import app.util.ToolListUtils
import app.util.ViewHelper
import app.pdf.viewer.PdfViewerFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SearchResultsActivity : AbstractBaseFragment(), ResultCallback, StateCallback, JsonCallback {

    /**
     * Backs the adapter. Page 0 replaces it with a new list, and later pages append to the same
     * list so the existing adapter sees them after notifyDataSetChanged.
     */
    private var resultItems: ArrayList<Any> = ArrayList()
    /**
     * Holds the raw list item, before any SearchResult conversion, and is passed to every adapter
     * built afterwards.
     */
    private var lastClickedItem: Any? = null
    private var currentPage: Int = 0
    /**
     * True while a next-page request is running, or after an empty later page; it blocks the
     * scroll listener from sending more requests and is cleared at the start of each
     * showSearchResults.
     */
    private var loadingMore: Boolean = false

    private var resultsAdapter: ToolsListAdapter? = null
    private var selectedItem: LocalNode? = null
    private var selectedView: View? = null
    /**
     * Always set together with selectedItem, so the casts in openSelectedItem match the node's
     * real type.
     */
    private var selectedItemType: VoteKind? = null
    private var progressDialog: CustomProgressDialog? = null
    private var detailsView: ToolDetailsView? = null
    /**
     * Replaced with a new instance whenever a document is opened while a viewer is already
     * present.
     */
    private var miniViewerFragment: PdfViewerFragment = PdfViewerFragment()
    // File ids of the documents opened from the results
    private val recentQueries: ArrayList<String> = ArrayList()

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        processItemClick(view, position, parent)
    }

    private val searchClickListener = View.OnClickListener {
        // Hands the current mini viewer fragment to the full viewer.
        MeetingViewUtils.openFullViewer(this, miniViewerFragment)
    }

    /**
     * Each details helper builds a fresh ToolDetailsView and attaches it through showDetailsView
     * before setting its node, so any document open in the mini viewer is closed first.
     */
    private fun showAnnouncementDetails(node: AnnouncementNode) {
        detailsView = ToolDetailsView(this)
        showDetailsView(detailsView as ToolDetailsView)
        detailsView?.setCurrentNode(node)
    }

    private fun showSurveyDetails(node: SurveyNode) {
        detailsView = ToolDetailsView(this)
        showDetailsView(detailsView as ToolDetailsView)
        detailsView?.setCurrentNode(node)
    }

    private fun showPollDetails(node: VoteNode) {
        detailsView = ToolDetailsView(this)
        showDetailsView(detailsView as ToolDetailsView)
        detailsView?.setCurrentNode(node)
    }

    /**
     * Page 0 starts a new result set; higher pages come from the scroll listener. The task runs on
     * the shared thread pool.
     */
    private fun runSearch(query: String, page: Int, filter: JSONArray) {
        LBApplication.getApplication(this)?.addLog(LogEvent("GlobalSearchView makeSearchWebServiceCall"))
        SearchTask(page, this, query, filter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Rebuilds the details view for the last selected node; when no node has been selected the
     * type is null and nothing happens.
     */
    private fun openSelectedItem() {
        when (selectedItemType) {
            VoteKind.announcement -> showAnnouncementDetails(selectedItem as AnnouncementNode)
            VoteKind.survey -> showSurveyDetails(selectedItem as SurveyNode)

            VoteKind.poll -> showPollDetails(selectedItem as VoteNode)
            else -> {}
        }
    }

    /**
     * Restores the saved reading position for this file onto the viewer manager's document, clears
     * stored and decrypted files, records the file id, and then shows the mini viewer.
     */
    private fun openDocument(document: FileDocument) {
        val viewerFileManager = ViewerFileManager.obtainInstance()
        viewerFileManager.setDocument(document)
        val documentManager = LocalDocumentManager.obtain(this)
        val progress = documentManager.getLastViewedPageYp(this, document.fileId)
        val pageCount = documentManager.getLastViewedPage(this, document.fileId)
        val doc = viewerFileManager.getDocument()
        // The saved values are copied only when the manager's current document is a FileDocument.
        if (doc is FileDocument) {
            doc.progress = progress
            doc.pageCount = pageCount
        }
        LocalStorageManager.deleteFileEverywhere(applicationContext)
        LocalStorageManager.deleteDecryptedPdfs(this)
        val fileId = document.fileId
        // A null id is skipped, and an id already in the list is not added a second time.
        if (fileId != null && !recentQueries.contains(fileId)) {
            recentQueries.add(fileId)
        }
        showMiniViewer()
    }

    private fun showMiniViewer() {
        commitMiniViewerFragment()
    }

    /**
     * Marks the row as selected in the adapter, resets the previously highlighted row, hides the
     * mini viewer and removes any old details view before resolving what the row holds.
     */
    private fun processItemClick(view: View, position: Int, parent: AdapterView<*>) {
        val adapter = parent.adapter as ToolsListAdapter
        adapter.setSelectedObject(parent.adapter.getItem(position))
        resultsAdapter?.onRowClick(view, position)
        ToolListUtils.resetToolRow(this, selectedView)
        selectedView = view
        ToolListUtils.markToolRowAsNew(this, view)

        ViewUtils.setViewVisibility(findViewById(ViewIds.miniViewerFrame), View.GONE)

        if (detailsView != null) {
            val detailsFrameLayout: LinearLayout? = findViewById(ViewIds.toolDetailsLayout)
            detailsFrameLayout?.removeView(detailsView)
        }

        var item: Any? = findViewById<ListView>(ViewIds.resultsList)?.adapter?.getItem(position)
        lastClickedItem = item

        // Search hits are turned into a concrete node or document. When that yields null, the
        // method stops after the row is highlighted and the mini viewer is hidden, so nothing is
        // shown.
        if (item is SearchResult) {
            val searchResults: SearchResult.Companion = SearchResult.Companion
            item = searchResults.createItem(this, item)
        }

        if (item == null) {
            return
        }

        // Items of any other type leave the details area and the viewer empty.
        when (item) {
            is AnnouncementNode -> {
                selectedItemType = VoteKind.announcement
                selectedItem = item
                showAnnouncementDetails(item)
            }

            is VoteNode -> {
                selectedItemType = VoteKind.poll
                selectedItem = item
                showPollDetails(item)
            }

            is SurveyNode -> {
                selectedItemType = VoteKind.survey
                selectedItem = item
                showSurveyDetails(item)
            }

            is FileDocument -> {
                openDocument(item)
            }
        }
    }

    /**
     * When a fragment with the tag already exists, or the current one is added, its document is
     * closed and a fresh fragment replaces it under the same tag. Otherwise the current instance
     * is added and attached. Mini viewer mode is set before the commit either way.
     */
    private fun commitMiniViewerFragment() {
        val appUtils = ViewUtils
        appUtils.setViewVisibility(findViewById(ViewIds.miniViewerFrame), View.VISIBLE)
        val manager = supportFragmentManager
        val tran = manager.beginTransaction()
        val exists = manager.findFragmentByTag("search_result_mini_pdf_viewer_fragment_tag") != null
        appUtils.setViewVisibility(findViewById(ViewIds.miniViewerFrame), View.VISIBLE)

        if (exists || miniViewerFragment.isAdded) {
            miniViewerFragment.closeDocument()
            miniViewerFragment = PdfViewerFragment()
            tran.replace(R.id.mini_viewer_frame_layout, miniViewerFragment, "search_result_mini_pdf_viewer_fragment_tag")
        } else {
            tran.add(R.id.mini_viewer_frame_layout, miniViewerFragment, "search_result_mini_pdf_viewer_fragment_tag")
            tran.attach(miniViewerFragment)
        }

        miniViewerFragment.setMiniViewerMode(true)
        tran.commit()
    }

    private fun setupViews() {
        findViewById<View>(ViewIds.openViewerButton).setOnClickListener(searchClickListener)
        // The activity is passed as both callbacks, and the search view is opened as soon as the
        // screen is built.
        findViewById<GlobalSearchView>(ViewIds.globalSearchView).setCallbacks(this, this)
        findViewById<GlobalSearchView>(ViewIds.globalSearchView).openSearch()
    }

    /**
     * Called by SearchTask with the parsed page and the server's total. For example, with a total
     * of 45 and pages of 20, page 0 fills 20 rows. Scrolling until firstVisibleItem 12 plus
     * visibleItemCount 8 equals 20 requests page 1, which brings the list to 40. Page 2 brings it
     * to 45, and then 45 < 45 fails, so no further request is sent.
     */
    internal fun showSearchResults(results: ArrayList<SearchResult>, page: Int, query: String, filter: JSONArray, total: Int) {
        loadingMore = false
        val appUtils = ViewUtils
        appUtils.setViewVisibility(findViewById(ViewIds.searchProgress), View.GONE)
        currentPage = page

        if (!appUtils.isNotEmpty(results)) {
            // An empty later page keeps the loaded results and stops further paging.
            if (page > 0) {
                loadingMore = true
                return
            }
            showEmptyState()
            return
        }

        appUtils.setViewVisibility(findViewById(ViewIds.noResultsText), View.GONE)

        // Only the first page installs a new adapter, click listener and scroll listener, and the
        // listener captures this search's query, filter and total.
        if (currentPage == 0) {
            resultItems = ArrayList(results)
            resultsAdapter = ToolsListAdapter(this, resultItems, true, lastClickedItem, null)
            findViewById<ListView>(ViewIds.resultsList)?.adapter = resultsAdapter
            findViewById<ListView>(ViewIds.resultsList)?.onItemClickListener = itemClickListener

            // Loads the next page once the list is scrolled to its end
            findViewById<ListView>(ViewIds.resultsList)?.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    val loadedItemsLastIndex = firstVisibleItem + visibleItemCount
                    // The non-zero check keeps an empty list from triggering a request, and
                    // loadingMore keeps repeated scroll events from sending the same page twice.
                    if (loadedItemsLastIndex == totalItemCount && totalItemCount != 0 && !loadingMore) {
                        if (resultItems.size < total) {
                            loadingMore = true
                            runSearch(query, currentPage + 1, filter)
                        }
                    }
                }

                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                }
            })
        } else if (currentPage > 0) {
            resultItems.addAll(results)
            resultsAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Shows the no-results text and swaps in an adapter over a new empty list. It also runs when
     * SearchTask cannot parse a response.
     */
    internal fun showEmptyState() {
        ViewUtils.setViewVisibility(findViewById(ViewIds.noResultsText), View.VISIBLE)
        resultItems = ArrayList<Any>()
        resultsAdapter = ToolsListAdapter(this, resultItems, true, lastClickedItem, null)
        findViewById<ListView>(ViewIds.resultsList)?.adapter = resultsAdapter
    }

    /**
     * Only one details view is shown at a time: the open document is closed, the mini viewer is
     * hidden, and the layout's children are cleared before the new view is added at full size.
     */
    private fun showDetailsView(view: View) {
        miniViewerFragment.closeDocument()

        val appUtils = ViewUtils
        appUtils.setViewVisibility(findViewById(ViewIds.miniViewerFrame), View.GONE)
        appUtils.setViewVisibility(findViewById(ViewIds.toolDetailsLayout), View.VISIBLE)

        view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)

        findViewById<LinearLayout>(ViewIds.toolDetailsLayout)?.removeAllViews()
        findViewById<LinearLayout>(ViewIds.toolDetailsLayout)?.addView(view)
    }

    override fun onJsonLoaded(searchQuery: String, array: JSONArray?) {
        // A search started from the search view always begins at page 0, and a null filter becomes
        // an empty array.
        runSearch(searchQuery, 0, array ?: JSONArray())
    }

    override fun onStateChanged(state: Boolean) {
        // false hides the lower part of the search view, and true leaves the screen through
        // onBackPressed.
        if (!state) {
            findViewById<View>(ViewIds.globalSearchView)?.let { (it as GlobalSearchView).setDownPartVisible(false)}
        } else {
            onBackPressed()
        }
    }

    /**
     * Posts the comment as {"nid": nid, "comment_body": {"und": [{"value": comment}]}} while a
     * cancellable, undimmed progress dialog is shown.
     */
    override fun onResult(baseAlertDialog: CustomDialog, nid: String, comment: String) {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg voids: Void): String? {
                try {
                    val jsonRequestBody = JSONObject().put("nid", nid)
                    val valueJsonValue = JSONObject()
                    valueJsonValue.put("value", comment)
                    val valueJsonArray = JSONArray()
                    valueJsonArray.put(valueJsonValue)
                    val undJsonObject = JSONObject()
                    undJsonObject.put("und", valueJsonArray)
                    jsonRequestBody.put("comment_body", undJsonObject)

                    val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Post, "api/app_service/comment", jsonRequestBody, false, false)
                    // A failed call or any exception returns null, which onPostExecute reports
                    // with the unknown-error dialog.
                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(s: String?) {
                val appUtils = ViewUtils
                if (s == null) {
                    appUtils.showUnknownErrorDialog(this@SearchResultsActivity)
                }
                // The progress dialog is dismissed on both success and failure.
                appUtils.dismissDialog(progressDialog)

                try {
                    val result: JSONObject? = if (s == null) null else JSONObject(s)
                    // Only a reply that contains "cid" closes the comment dialog and refreshes the
                    // selected node's details. A non-JSON body is logged, and the dialog stays
                    // open.
                    if (result != null && result.has("cid")) {
                        appUtils.dismissDialog(baseAlertDialog)
                        openSelectedItem()
                    }
                } catch (e: Exception) {
                    appUtils.logException(e)
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                progressDialog = CustomProgressDialog(this@SearchResultsActivity)
                progressDialog?.let {
                    ViewHelper.showMessageDialog(it, this@SearchResultsActivity.resources.getString(R.string.LOADING))
                    it.setCancelable(true)
                    it.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    // Sync, status bar and documentation updates can change the offline state of the listed items
    override fun setCallback(updateType: CountryContacts.UpdateType) {
        // notifyDataSetChanged is posted to the UI thread so it runs there, whatever thread calls
        // setCallback.
        runOnUiThread { resultsAdapter?.notifyDataSetChanged() }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_search_results)
        setupViews()

        // Without a SearchQuery extra the screen stays open with the search view and no search is
        // run.
        val query = intent.getStringExtra("SearchQuery") ?: return

        var filter: JSONArray = JSONArray()
        val filterStr = intent.getStringExtra("Filter")
        // A Filter extra that is not valid JSON is printed, and the search continues with the
        // empty filter.
        if (filterStr != null) try {
            filter = JSONArray(filterStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        findViewById<View>(ViewIds.globalSearchView)?.let { (it as GlobalSearchView).searchEditText?.setText(query) }
        runSearch(query, 0, filter)
    }

    companion object
}
