/*
 * Shows the page named by the "url" extra in a WebView and attaches the web service client's
 * matching cookies and token only when the URL's host is the service base domain or
 * vendor.example. configureWebView installs a PdfWebViewClient and chromeClient. chromeClient
 * hides the page header once loading reaches 100 and sends file-input requests to a system
 * chooser; the chooser's result returns through onActivityResult with request code 1. onCreate
 * registers a connectivity receiver, which is unregistered on close and destroy. isClosing,
 * printWebPage and redirectToLogin link closeWebView and onWindowFocusChanged to decide when
 * losing focus logs out and when regaining focus opens the login screen.
 */
package com.alsavio.LB_Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.resources.ViewIds
import app.belvenor.ApiEndpoints
import app.belvenor.ConnectivityReceiver
import app.belvenor.DocumentService
import app.belvenor.WebServiceClient
import app.session.LocalStorageManager
import app.util.ViewUtils
import com.alsavio.LB_Objects.PdfWebViewClient
import com.alsavio.R

class LB_Activity_WebView : BaseActivity() {

    private var connectivityReceiver: ConnectivityReceiver? = null
    private var isClosing: Boolean = false // Track if the activity is closing
    private var redirectToLogin = false // Track if the activity should redirect to the login screen
    /**
     * Holds the WebView's pending file-input request between onShowFileChooser and
     * onActivityResult; only one is kept at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Read from the "print_web_page" extra; it is passed to PdfWebViewClient and stops the
     * automatic logout when focus is lost.
     */
    private var printWebPage: Boolean = false
    private val closeClickListener = View.OnClickListener { view -> handleCloseClick(view) }

    // Define the chromeClient as a member variable
    private val chromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100) {
                hideHeader() // Hide header when page is fully loaded
            }
        }

        // Returning true tells the WebView that this activity owns filePathCallback and will
        // answer it.
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Handle file selection logic
            if (this@LB_Activity_WebView.filePathCallback != null) {
                // Answers an older, unanswered request with null before replacing it, so that
                // request is not left waiting.
                this@LB_Activity_WebView.filePathCallback?.onReceiveValue(null)
            }
            this@LB_Activity_WebView.filePathCallback = filePathCallback

            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"  // Allow any file type
            }
            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            }
            // Request code 1 is the only code that onActivityResult handles.
            startActivityForResult(chooserIntent, 1)
            return true
        }
    }


    private fun handleCloseClick(view: View) {
        closeWebView()
    }

    private fun closeWebView() {
        isClosing = true // Set flag to true when user explicitly closes
        if (ViewUtils.isNetworkConnected(applicationContext)) {
            ViewUtils.unregisterReceiverSafely(this, connectivityReceiver)
        }
        // Calls the base back handling directly, skipping this class's onBackPressed, which would
        // otherwise step through WebView history.
        super.onBackPressed()
        finish()
    }

    private fun hideHeader() {
        try {
            val webView = findViewById<WebView>(ViewIds.webView)
            // Adds a style rule that hides every header element in the current document. It runs
            // each time progress reaches 100, so each loaded page gets its own style element.
            // Failures are only printed.
            webView?.loadUrl(
                """javascript:(function() {
    var style = document.createElement('style');
    style.type = 'text/css';
    style.innerHTML = 'header { display: none!important; }';
    document.head.appendChild(style);
})()"""
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView?, url: String, printWebPage: Boolean) {
        // Inject the client with context
        webView?.webViewClient = PdfWebViewClient(
            this,
            findViewById<ProgressBar>(ViewIds.progressBar),
            printWebPage
        )

        val cookies =
            WebServiceClient.getInstance().cookies // Cookies held by the web service client
        val cookieManager: CookieManager = CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        // The base URL without its protocol; isHostOf also drops any path or port from it.
        val baseDomain = WebServiceClient.getInstance()
            .stripProtocol(WebServiceClient.getInstance().getBaseUrl())
        // Session cookies and the token are only attached for the service hosts
        val isServiceHost = isHostOf(url, baseDomain) || isHostOf(url, "vendor.example")

        // Check if cookies have been fetched
        if (cookies != null && isServiceHost) {
            // Each cookie's string form is set for the loaded url when it carries a domain
            // attribute for vendor.example or the base domain. A cookie that matches both is set
            // twice.
            for (co in cookies) {
                if (co.toString().contains("domain=vendor.example;")) {
                    cookieManager.setCookie(url, co.toString())
                }
                if (co.toString().contains("domain=" + WebServiceClient.getInstance()
                        .stripProtocol(WebServiceClient.getInstance().getBaseUrl()))
                ) {
                    cookieManager.setCookie(url, co.toString())
                }
            }
        }
        // Allow JavaScript if needed
        webView?.settings?.javaScriptEnabled = true
        // Allow Scaling
        webView?.settings?.builtInZoomControls = true
        // The whole user agent is replaced by the current token, and only for service hosts; other
        // hosts keep the default user agent.
        if (isServiceHost) {
            webView?.settings?.userAgentString =
                ApiEndpoints.INSTANCE.currentToken // Attach Custom UserAgent and Platform for API calls
        }
        webView?.loadUrl(url) // Load the URL with cookies

        // These settings are applied after loadUrl has started, so the chrome client only sees
        // progress from that moment on.
        webView?.settings?.displayZoomControls = false
        webView?.webChromeClient = chromeClient
    }

    private fun isHostOf(url: String, domain: String?): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        val d = (domain ?: return false).substringBefore('/').substringBefore(':')
            .trimStart('.').lowercase()
        if (d.isEmpty()) return false
        return host == d || host.endsWith(".$d")
    }

    /**
     * Gives other callers the same close path as the close button, including setting isClosing.
     */
    fun exitWebView() {
        closeWebView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            // A cancelled pick, missing data or a non-OK result answers filePathCallback with
            // null and clears it.
            if (filePathCallback == null) return
            if (data == null || resultCode != RESULT_OK) {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                return
            }

            // Get the selected file URIs
            val results = listOfNotNull(data.data)
            filePathCallback?.onReceiveValue(results.toTypedArray())
            filePathCallback = null
        }
    }

    /**
     * When the WebView has no history at all, the press is ignored and the activity stays open.
     * Otherwise it goes back once, then again if more history remains, and closes if none remains.
     */
    override fun onBackPressed() {
        //if webView can go Back then we go Back (once more if possible, otherwise close the webView)
        if (findViewById<WebView>(ViewIds.webView) != null) {
            if (findViewById<WebView>(ViewIds.webView)!!.canGoBack()) {
                findViewById<WebView>(ViewIds.webView)?.goBack()
                if (findViewById<WebView>(ViewIds.webView) != null) {
                    if (findViewById<WebView>(ViewIds.webView)!!.canGoBack()) {
                        findViewById<WebView>(ViewIds.webView)?.goBack()
                    } else {
                        closeWebView()
                    }
                } else {
                    closeWebView()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // Local storage files are also deleted in onResume and onStop.
        LocalStorageManager.deleteFileEverywhere(applicationContext)
        // Set OnClickListener for close_activity_linear_layout
        val close_activity_linear_layout = findViewById<LinearLayout>(R.id.close_activity_linear_layout)
        close_activity_linear_layout.setOnClickListener(closeClickListener)
        val intent = this.intent
        val urlStr: String?
        urlStr = intent.getStringExtra("url")
        // Without a url the method returns before the receiver is registered or the WebView is
        // configured. The close button still works.
        if (urlStr == null) {
            return
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        connectivityReceiver = ConnectivityReceiver(this)
        ViewUtils.registerReceiverSafely(this, connectivityReceiver, filter)
        printWebPage = intent.getBooleanExtra("print_web_page", false)
        val myWebView = findViewById<WebView>(ViewIds.webView)
        configureWebView(myWebView, urlStr, printWebPage)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs even if closeWebView has already unregistered the receiver.
        ViewUtils.unregisterReceiverSafely(this, connectivityReceiver)
    }

    override fun onResume() {
        super.onResume()
        LocalStorageManager.deleteFileEverywhere(applicationContext)
    }

    override fun onStop() {
        super.onStop()
        LocalStorageManager.deleteFileEverywhere(applicationContext)
    }

    /**
     * Focus lost while the app is still in the foreground, such as behind a dialog, only calls
     * super. Focus lost otherwise logs out when the user chose automatic logout, unless the page
     * is being printed or closed, and sets redirectToLogin. When focus returns, the login screen
     * opens and isClosing is set so the next focus loss does not log out again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            if (ViewUtils.isAppInForeground(this)) {
                super.onWindowFocusChanged(false)
                return
            }
            if ((!printWebPage) && (!isClosing)) { //don't logout when printing the document or when closing the webview
                this.isClosing = false
                val preferences = applicationContext.getSharedPreferences(
                    "lbSharedPreferencesFileTag",
                    MODE_PRIVATE
                )
                val userChoiceAutomaticLogOut = preferences.getBoolean(
                    "userChoiceAutomaticLogOut", false
                )
                if (userChoiceAutomaticLogOut) {
                    DocumentService.INSTANCE.logout(this)
                    redirectToLogin = true
                }
            }
        } else {
            if (redirectToLogin) {
                ViewUtils.startActivityWithAnim(this, LB_Activity_Login::class.java)
                this.isClosing = true
                redirectToLogin = false
            }
        }
    }

    companion object
}
