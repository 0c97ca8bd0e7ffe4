/*
 * Checks connectivity for the PDF viewer and sets the app's login status to match. False from
 * checkConnection means online: pending groups are synced and the viewer's online indicator is
 * enabled. True means offline and shows an error dialog. A null or non-Boolean result leaves
 * everything as it was.
 */
package com.alsavio.LB_Activities

import android.view.View
import android.widget.ImageView
import app.belvenor.DocumentService
import app.resources.ViewIds
import app.util.ViewUtils
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication

class PdfOnlineCheckTask(private val pdfViewer: LB_Activity_PDF_Viewer) : ContextTask(pdfViewer) {
    override fun doInBackground(vararg params: Any?): Any? {
        super.doInBackground(*params)
        return DocumentService.INSTANCE.checkConnection(pdfViewer)
    }

    override fun onPostExecute(o: Any?) {
        super.onPostExecute(o)
        if (o == null) return
        if (o !is Boolean) return
        val errorCode = o
        // False means no connection error, so this branch is the online case.
        if (errorCode == false) {
            // Login status is set to online before pending groups are synced.
            LBApplication.getApplication(this.pdfViewer)?.loginStatus =
                CountryContacts.ConnectionMode.ModeOnline
            LBApplication.getApplication(this.pdfViewer)?.syncPendingGroups()
            ViewUtils.setEnabledWithAlpha(
                this.pdfViewer.findViewById<View>(
                    ViewIds.onlineIndicator
                ) as ImageView, true
            )
        } else {
            LBApplication.getApplication(this.pdfViewer)?.loginStatus =
                CountryContacts.ConnectionMode.ModeOffline
            ViewUtils.showErrorDialog(this.pdfViewer)
        }
    }
}
