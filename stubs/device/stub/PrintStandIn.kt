package stub

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the system print service, a device part the Robolectric JVM lacks: it keeps the
 * name of each job the app hands it, where a device would open its print dialog.
 */
@Implements(PrintManager::class)
class PrintStandIn {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name)
        return null
    }

    companion object {
        val jobs = ArrayList<String>()
    }
}

/**
 * Stand-in for the WebView's page engine, which the Robolectric JVM lacks: a page given as data
 * counts as loaded at once, and the view's client hears that it finished, as on a device. Each
 * page's data is kept in [pages].
 */
@Implements(WebView::class)
class WebPageStandIn : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        pages.add(data ?: "")
        android.os.Handler(android.os.Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, baseUrl ?: "about:blank") }
    }

    companion object {
        val pages = ArrayList<String>()
    }
}
