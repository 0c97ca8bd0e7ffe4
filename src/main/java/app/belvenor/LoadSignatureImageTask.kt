/*
 * Downloads one signature's image off the main thread and, if it arrives, stores it on the
 * SignatureImage and refreshes the list. Any exception during the fetch gives null, and a null
 * result changes nothing, so the progress bar stays visible.
 */
package app.belvenor

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.ProgressBar
import app.adapters.SignatureListAdapter
import app.meeting.SignatureImage
import app.util.ViewUtils

internal class LoadSignatureImageTask(private val signature: SignatureImage,
                                      private val progressBar: ProgressBar?,
                                      private val adapter: SignatureListAdapter) : AsyncTask<Void, Void, Bitmap?>() {

    override fun doInBackground(vararg params: Void): Bitmap? {
        try {
            // signImage is used as-is as the request path.
            val imageUrl = this.signature.signImage
            return WebServiceClient.getInstance().getBitmap(WebServiceClient.HttpVerb.Get, imageUrl, null, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result != null) {
            this.signature.bitmap = result

            // hide progress bar
            ViewUtils.setVisibleOrGone(progressBar, false)
            this.adapter.notifyDataSetChanged()
        }
    }
}
