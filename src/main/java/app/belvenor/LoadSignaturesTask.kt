/*
 * Loads the signature list from the server and shows it in a ListView, with a progress bar during
 * the request and an empty-list text when nothing comes back. onPreExecute shows the progress bar,
 * and doInBackground returns the raw body or null. onPostExecute then picks one of three outcomes
 * on the main thread: an error dialog, the empty text, or a new SignatureListAdapter.
 */
package app.belvenor

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.adapters.SignatureListAdapter
import app.meeting.SignatureImage
import app.util.ViewUtils
import com.alsavio.R

internal class LoadSignaturesTask(private val progressBar: ProgressBar,
                                  private val noSignaturesText: TextView,
                                  private val context: Context,
                                  private val listView: ListView) : AsyncTask<Void, Void, String?>() {

    override fun doInBackground(vararg params: Void): String? {
        try {
            val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get,
                    "api/app_service/signatures", null, false, false)
            if (WebServiceClient.isSuccessful(response)) {
                return ViewUtils.responseToBodyString(response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPreExecute() {
        // show progress bar
        ViewUtils.setVisibleOrGone(progressBar, true)
    }

    override fun onPostExecute(response: String?) {
        // hide progress bar and empty-list text
        ViewUtils.setVisibleOrGone(progressBar, false)
        // Both views are hidden first, so each outcome below turns on at most the one view it
        // needs.
        ViewUtils.setVisibleOrGone(noSignaturesText, false)

        if (response == null) {
            // error message
            if (context is Activity) {
                val title = context.resources.getString(R.string.ERROR)
                val message = context.resources.getString(R.string.LOAD_SIGNATURES_ERROR)
                ViewUtils.showInfoDialog(context, title, message)
            }
        } else {
            // parse Api response
            val signList = SignatureImage.parseSignatures(response)

            if (!ViewUtils.isNotEmpty(signList)) {
                ViewUtils.setVisibleOrGone(noSignaturesText, true)
            } else {
                // init the ListView and load signatures
                val adapter = SignatureListAdapter(context, signList)
                // A fresh adapter is installed on every run and replaces whatever the list showed
                // before.
                listView.adapter = adapter
            }
        }
    }
}
