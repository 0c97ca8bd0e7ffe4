/*
 * Uploads a base64 signature image and, on success inside the PDF viewer, closes the caller's
 * dialog and reopens the signature picker. onPreExecute shows a loading dialog, and doInBackground
 * posts the image and returns the HTTP status or null. onPostExecute dismisses the loading dialog
 * before it chooses the success or the error path. activity and dialog may both be null; with a
 * null activity nothing is shown at all.
 */
package app.belvenor

import android.app.Activity
import android.os.AsyncTask
import android.view.View
import app.dialogs.CustomDialog
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.R
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

internal class SignUploadTask(private val imageBase64: String,
                              private val activity: Activity?,
                              private val dialog: CustomDialog?) : AsyncTask<Void, Void, Int>() {

    private var progressDialog: CustomProgressDialog? = null

    override fun onPreExecute() {
        progressDialog = if (activity != null) CustomProgressDialog(activity) else null
        // Falls back to an empty message when the resources or the LOADING string are unavailable.
        var message = ""
        if (activity != null && activity.resources != null) {
            val temp = activity.resources.getString(R.string.LOADING)
            if (temp != null) message = temp
        }
        if (progressDialog != null) ViewHelper.showMessageDialog(progressDialog!!, message)
    }

    override fun doInBackground(vararg voids: Void): Int? {
        try {
            // design json object
            val reqElt = JSONObject()
            // The request body is {"sign_image": <base64>}.
            reqElt.put("sign_image", imageBase64)

            return WebServiceClient.getInstance().callStatusCode(WebServiceClient.HttpVerb.Post,
                    "api/app_service/signature",
                    reqElt,
                    false,
                    false)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(statusCode: Int?) {
        if (progressDialog != null) progressDialog!!.dismiss()
        // Success needs status 200 and an activity that is a PDF viewer. Any other case, including
        // a 200 from another activity, goes to the error branch.
        if (statusCode != null && statusCode == HttpURLConnection.HTTP_OK && activity is LB_Activity_PDF_Viewer) {
            if (dialog != null) ViewUtils.dismissDialog(dialog)

            val sigActivity = activity
            val sigBtn = sigActivity.findViewById<View>(R.id.signature_image_view)
            sigActivity.showSelectSignaturePopUp(sigActivity, sigBtn)
        } else {
            if (activity != null) ViewUtils.showUnknownErrorDialog(activity)
        }
    }
}
