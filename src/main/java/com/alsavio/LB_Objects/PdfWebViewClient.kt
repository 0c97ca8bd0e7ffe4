/*
 * Drives an activity's WebView: a progress bar shows while a page loads, a page header is hidden
 * by script once it finishes, and the page can be printed on load. Link taps are intercepted. URLs
 * ending in pdf are downloaded on a background task, stored through EncryptedFileStore and opened
 * in the PDF viewer activity. URLs containing homepage close the web view, and all others load in
 * the same WebView. The task shares the progressDialog field with this client: onPreExecute sets
 * it and onPostExecute dismisses it, so the two must run in that order.
 */
package com.alsavio.LB_Objects

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.belvenor.WebServiceClient
import app.util.EncryptedFileStore
import app.util.ViewHelper
import app.util.ViewUtils
import app.session.ViewerFileManager
import app.meeting.FileDocument
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_WebView
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.R
import java.io.IOException
import java.io.InputStream

class PdfWebViewClient(private val activity: LB_Activity_WebView, private val progressBar: ProgressBar?, private val printOnLoad: Boolean) : WebViewClient() {
    /**
     * Set by PdfLoadTask.onPreExecute and dismissed in its onPostExecute; it stays null until the
     * first PDF download starts.
     */
    private var progressDialog: CustomProgressDialog? = null

    private fun openPdf(url: String, backButtonText: String) {
        PdfLoadTask(url, this, backButtonText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun printPage(view: WebView) {
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The job name is "lb_" plus the lowercased MEETINGS string, and the print attributes are
        // the builder defaults.
        val jobName = "lb_" + activity.resources.getString(R.string.MEETINGS).lowercase()
        val printAdapter = view.createPrintDocumentAdapter(jobName)
        val builder = PrintAttributes.Builder()
        printManager.print(jobName, printAdapter, builder.build())
    }

    public override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // Hide header element
        view.loadUrl("javascript:(function() { var head = document.getElementById('page-header').style.display='none';})()")

        progressBar?.visibility = View.GONE

        // This runs on every page finish, so when printOnLoad is set, each page loaded through
        // this client is sent to print, including pages reached by links.
        if (this.printOnLoad) this.printPage(view)
    }

    public override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (progressBar != null) progressBar.visibility = View.VISIBLE
    }

    public override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // pdf links are downloaded and opened in the pdf viewer
        val urlString = request.url.toString()
        // The extension is everything after the last dot: .../agenda.pdf gives pdf, but
        // .../agenda.pdf?x=1 gives pdf?x=1 and falls through to the later branches.
        val fileExtension = urlString.substring(urlString.lastIndexOf(".") + 1)
        if (fileExtension == "pdf") {
            val backButtonText = activity.resources.getString(R.string.BACK)
            openPdf(urlString, backButtonText)
            return true
        } else if (urlString.contains("homepage")) {
            activity.exitWebView()
            return true
        } else {
            // Every branch returns true, so the WebView never follows a link by itself, and
            // ordinary links are loaded here explicitly.
            view.loadUrl(urlString)
            return true
        }
    }

    private class PdfLoadTask(private val url: String, private val client: PdfWebViewClient, private val backText: String) : AsyncTask<Void, Void, InputStream?>() {

        override fun doInBackground(vararg params: Void): InputStream? {
            try {
                // Runs off the UI thread. Both I/O and any other exception give null, which
                // onPostExecute shows as an error dialog.
                val stream = WebServiceClient.getInstance().getStream(WebServiceClient.HttpVerb.Get, url, null, false)
                EncryptedFileStore.saveEncryptedStream(false, "pdf", stream, client.activity)
                return stream
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        override fun onPostExecute(stream: InputStream?) {
            // can use UI thread here
            client.progressDialog!!.dismiss()
            if (stream != null) {
                // A new FileDocument is set on the viewer file manager before the viewer activity
                // starts with the back-button text and the basic-viewer flag.
                ViewerFileManager.obtainInstance().setDocument(FileDocument())
                val pdfViewerIntent = Intent(client.activity, LB_Activity_PDF_Viewer::class.java)
                pdfViewerIntent.putExtra("back_button_text", backText)
                pdfViewerIntent.putExtra("basic_pdf_viewer", true)
                val options = ActivityOptions
                        .makeCustomAnimation(client.activity, R.anim.slide_in_left, R.anim.slide_out_left)
                        .toBundle()
                client.activity.startActivity(pdfViewerIntent, options)
            } else {
                ViewUtils.showUnknownErrorDialog(client.activity)
            }
        }

        override fun onPreExecute() {
            // can use UI thread here
            super.onPreExecute()
            client.progressDialog = CustomProgressDialog(client.activity)
            ViewHelper.showMessageDialog(client.progressDialog!!, client.activity.resources.getString(R.string.LOADING))
        }
    }
}
