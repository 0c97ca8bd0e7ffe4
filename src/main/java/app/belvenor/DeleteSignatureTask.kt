/*
 * Deletes one signature on the server in the background and, on success, removes it from the
 * shared list and refreshes the adapter on the main thread. doInBackground yields the HTTP status,
 * or null after an IOException, and onPostExecute interprets it.
 */
package app.belvenor

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import app.adapters.SignatureListAdapter
import app.meeting.SignatureImage
import app.util.ViewUtils
import java.io.IOException
import java.net.HttpURLConnection

internal class DeleteSignatureTask(private val signId: Int,
                                   private val signatures: ArrayList<SignatureImage>,
                                   private val position: Int,
                                   private val adapter: SignatureListAdapter,
                                   private val context: Context) : AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void): Int? {
        try {
            val endPoint = "api/app_service/signature/$signId"
            return WebServiceClient.getInstance().callStatusCode(WebServiceClient.HttpVerb.Delete, endPoint, null, false, false)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(statusCode: Int?) {
        if (statusCode != null && statusCode == HttpURLConnection.HTTP_OK) {
            // position must still point at the same item in signatures when the result arrives;
            // otherwise the wrong entry is removed or removeAt throws.
            this.signatures.removeAt(position)
            this.adapter.notifyDataSetChanged()
        } else {
            if (context is Activity) ViewUtils.showUnknownErrorDialog(context)
        }
    }
}
