package app.pdf.viewer

import android.webkit.WebView
import android.webkit.WebViewClient

class PageFinishedClient
internal constructor(private val html: String?, private val documents: MeetingsFragment) : WebViewClient() {
    // Prints the loaded page once loading finishes, with html as the print job name. Null html
    // skips printing.
    override fun onPageFinished(view: WebView, url: String) {
        if (html != null) documents.printDocument(view, html)
    }
}
