/*
 * Fetches one page of search results off the main thread and hands it to SearchResultsActivity.
 * onPreExecute shows the main spinner for page 0 and the load-more spinner for later pages.
 * doInBackground returns the response body only for a successful reply, and onPostExecute hides
 * both spinners before showing an error dialog or passing the parsed items and total to
 * showSearchResults.
 */
package com.alsavio.LB_Activities

import android.view.View
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.R
import app.resources.ViewIds
import app.belvenor.DocumentService
import app.belvenor.WebServiceClient
import app.meeting.SearchResult
import app.util.ViewUtils
import app.util.MeetingJsonParser
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SearchTask(
    private val page: Int,
    private val activity: SearchResultsActivity,
    private val query: String,
    private val filter: JSONArray
) : ContextTask(activity) {

    override fun onPreExecute() {
        super.onPreExecute()
        val appUtils = ViewUtils
        if (page == 0) {
            appUtils.setViewVisibility(activity.findViewById(ViewIds.searchProgress), View.VISIBLE)
            appUtils.setViewVisibility(activity.findViewById(ViewIds.loadMoreProgress), View.GONE)
        } else {
            appUtils.setViewVisibility(activity.findViewById(ViewIds.searchProgress), View.GONE)
            appUtils.setViewVisibility(activity.findViewById(ViewIds.loadMoreProgress), View.VISIBLE)
        }
    }

    override fun doInBackground(vararg params: Any): String? {
        super.doInBackground(*params)
        try {
            val reply = DocumentService.INSTANCE.searchDocuments(query, page, filter)
            // A null or unsuccessful reply yields null, just like an IOException, and
            // onPostExecute turns that into the error dialog.
            return if (WebServiceClient.isSuccessful(reply) && reply != null) ViewUtils.responseToBodyString(reply) else null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    override fun onPostExecute(param: Any?) {
        super.onPostExecute(param)
        val appUtils = ViewUtils
        appUtils.setViewVisibility(activity.findViewById(ViewIds.searchProgress), View.GONE)
        appUtils.setViewVisibility(activity.findViewById(ViewIds.loadMoreProgress), View.GONE)
        // A null result also fails this check, so the activity's current list is left as it is.
        if (param !is String) {
            val title = activity.resources.getString(R.string.ERROR)
            val message = activity.resources.getString(R.string.UNKNOWN_ERROR)
            appUtils.showInfoDialog(activity, title, message)
            return
        }
        try {
            val result = JSONObject(param)
            // The total is read from the same body and is what the activity compares against its
            // loaded count to decide whether to request more pages.
            val total = MeetingJsonParser.getInt(result, "total")
            val searchResults: SearchResult.Companion = SearchResult.Companion
            val items = searchResults.parseList(activity, param)
            activity.showSearchResults(items, page, query, filter, total)
        } catch (e: JSONException) {
            e.printStackTrace()
            // A malformed body clears the list and shows the no-results text instead of an error
            // dialog.
            activity.showEmptyState()
        }
    }
}
