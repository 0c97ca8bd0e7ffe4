package app.pdf.viewer

import android.webkit.WebView
import android.webkit.WebViewClient

class PageFinishedClient
internal constructor(private val html: String?, private val documents: MeetingsFragment) : WebViewClient() {
    // Prints html once loading finishes. Null html skips printing.
    override fun onPageFinished(view: WebView, url: String) {
        if (html != null) MeetingsFragment.printHtml(documents, view, html)
    }
}
