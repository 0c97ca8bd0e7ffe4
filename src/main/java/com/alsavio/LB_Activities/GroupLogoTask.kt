package com.alsavio.LB_Activities

import android.graphics.Bitmap
import app.belvenor.WebServiceClient
import app.util.ViewUtils
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import java.net.URL

/**
 * This AsyncTask loads the group logo from its URL.
 */
internal class GroupLogoTask(
    private val firstCall: Boolean,
    private val tabs: LB_Activity_Tabs,
    private val logoUrl: String
) : ContextTask(tabs) {
    /**
     * Returns the logo Bitmap or null. Any exception, including a malformed URL, is logged and
     * gives null.
     */
    override fun doInBackground(vararg params: Any?): Any? {
        super.doInBackground(*params)
        try {
            // Strips JSON array brackets and quotes, so ["logo"] becomes logo.
            val cleanString = logoUrl.replace("[", "").replace("]", "").replace("\"", "")
            val imageUrl = URL(cleanString)
            val result = WebServiceClient.getInstance().getBitmapFromUrl(
                WebServiceClient.HttpVerb.Get,
                imageUrl,
                null,
                false
            )
            return if (result == null) {
                return null
            } else {
                result
            }
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }
        return null
    }

    /**
     * Only the first call uses the result. Null goes to resetGroupLogo and a Bitmap goes to showGroupLogo.
     */
    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        if (result == null) {
            if (firstCall) {
                LB_Activity_Tabs.resetGroupLogo(tabs)
            }
        } else {
            if (result is Bitmap) {
                if (firstCall) {
                    LB_Activity_Tabs.showGroupLogo(tabs, result)
                }
            }
        }
    }

    /**
     * The first call shows the logo spinner and clears the old logo. Every call registers the task
     * in asyncTasks.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        if (firstCall) {
            ViewUtils.setVisibleOrGone(
                LB_Activity_Tabs.getHomeFragment(
                    tabs
                )?.getLogoProgressBar(), true
            )
            ViewUtils.setImageBitmapSafe(
                LB_Activity_Tabs.getHomeFragment(
                    tabs
                )?.getLogoImageView(), null
            )
        }
        LBApplication.getApplication(tabs)?.userTracker?.asyncTasks?.add(this)
        ViewUtils.logEvent("AddingAsyncTask", "makeGroupLogoWebServiceCall")
    }
}
