/*
 * Hosts a PDF viewer screen that stacks a page-viewer fragment and a thumbnail fragment in one
 * frame and switches between them with hide and show transactions. Toolbar actions (search, page
 * jumps, bookmarks, drawing tools, signatures, sealing, printing, annotations) are routed to the
 * page-viewer fragment. Most of these handlers read that fragment's page manager, which can be
 * null, so they fall back to -1 counts or do nothing. Printing and sealing run on AsyncTasks that
 * share the activity's dialog fields, and onDone cancels the print task. Connectivity broadcasts,
 * loss of window focus and the back button decide when cached files are deleted, the user is
 * logged out or the screen finishes.
 */
package com.alsavio.LB_Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.AsyncTask
import android.os.Bundle
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alsavio.R
import com.alsavio.LB_Custom_Views.LB_Drawing_View
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Objects.CroppedBitmap
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.PageImages
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.SignatureFrame
import com.alsavio.LB_Objects.SyncState

import app.resources.ViewIds
import app.callbacks.DoneCallback
import app.callbacks.DrawingListener
import app.callbacks.FileCallbacks
import app.callbacks.LoginCallback
import app.callbacks.StateUpdateCallback
import app.dialog.NotesListDialog
import app.dialogs.CustomDialog
import app.dialogs.PrintDialog
import app.dialogs.ProgressDialog
import app.dialogs.SignatureDialog
import app.belvenor.ConnectivityReceiver
import app.belvenor.DocumentService
import app.belvenor.SignatureLoader
import app.belvenor.NodeViewLogger
import app.belvenor.WebServiceClient
import app.meeting.SignatureImage
import app.meeting.MeetingFile
import app.meeting.MeetingNote
import app.print.PdfPrintAdapter
import app.print.PrintPage
import app.print.PrintPageList
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import app.util.ViewUtils
import app.util.NotePageLayout
import app.util.ViewHelper
import app.util.ViewerUtils
import app.pdf.viewer.PdfViewerFragment
import app.pdf.viewer.ThumbnailFragment

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The callback overrides let dialogs and views call back into this activity. onDrawingChanged
 * receives a hand-drawn signature, onStateUpdate starts print rendering and onDone cancels it.
 * onLogin removes an annotation, and onOpen, onAccept and onClose update the bookmark button.
 */
class LB_Activity_PDF_Viewer : BaseActivity(), DrawingListener, StateUpdateCallback, LoginCallback, DoneCallback,
    FileCallbacks {
    private val logTag = "LB_Activity_PDF_Viewer"
    /**
     * Both fragments are built with the activity and added once by setFragment. Later code only
     * hides and shows them and never replaces them, so their state survives every switch between
     * pages and thumbnails.
     */
    val pdfViewerFragment: PdfViewerFragment = PdfViewerFragment()
    private val thumbnailFragment: ThumbnailFragment = ThumbnailFragment()
    /**
     * Read from the launching intent; when the extra is missing or empty it falls back to the BACK
     * string resource before setViewElements shows it.
     */
    private var backButtonText: String? = null
    private var connectivityReceiver: ConnectivityReceiver? = null
    private var meetingFile: MeetingFile? = null
    /**
     * Set by the touch listener and by the back handler, and cleared once the fragment's
     * backPressed has run.
     */
    private var isBackTouched = false
    /**
     * Assigned from whether a local copy of the file exists in the files directory;
     * onWindowFocusChanged reads it to decide whether temporary copies are deleted.
     */
    private var isDocumentOffline: Boolean? = false
    /**
     * When true, losing focus neither deletes files nor finishes or logs out. The value is also
     * passed to the print dialog and to the fragment's backPressed.
     */
    var isVideoParticipantActive = false
    /**
     * Set together with isLoggingOut during an automatic logout. The next time the window regains
     * focus, the screen finishes, the login screen is started and this flag is cleared.
     */
    private var shouldRelaunchLogin = false
    /**
     * Once set, later focus losses skip the logout-or-finish branch, so logout is requested at
     * most once.
     */
    private var isLoggingOut = false
    /**
     * Comes from the "basic_pdf_viewer" extra; when true, hideToolBarButtonIfBasicPdfViewer hides
     * the print button and the documentation tools.
     */
    var isBasicPdfViewer = false
        private set
    var pdfRenderer: PdfRenderer? = null
    /**
     * Set by the thumbnail fragment once its view is created and it starts rendering thumbnails.
     */
    var isRendering = false
    /**
     * Set to true when the user returns from the thumbnails through the thumbnail toolbar, and
     * otherwise changed only through updateDrawingOverloadBitmapDrawn.
     */
    var drawingOverloadBitmapDrawn = false
    /**
     * Shows a 1-based page number, while the fragment's page numbers are 0-based; every write here
     * adds one to the fragment's page number.
     */
    var pageIndexEditText: EditText? = null
        private set
    /**
     * Starts as the pen layout in setViewElements and is replaced whenever a drawing tool is
     * clicked, so a later color pick is applied to the last chosen tool.
     */
    private var selectedDrawingTool: View? = null
    /**
     * Stays null until a color swatch is picked; while it is null, selectDrawingTool uses red for
     * the pen and yellow for the marker.
     */
    private var selectedColor: String? = null
    private var penColorPopup: PopupWindow? = null
    /**
     * The three stroke widths stay 0 until setToolStrokeWidths reads them from dimension resources
     * at the end of onCreate.
     */
    private var penStroke = 0f
    private var markerStroke = 0f
    private var eraserStroke = 0f
    /**
     * Comes from the "isFullViewerFromMiniViewer" extra; the focus-loss cleanup runs only when it
     * is true.
     */
    var isFullViewerFromMiniViewer = false
        private set
    /**
     * True from attachThumbnailFragment until detachThumbnailFragmentAndAttachPdfViewerFragment,
     * and passed to the fragment's backPressed so back handling knows which fragment is showing.
     */
    var isThumbnailDisplayed = false
        private set
    private var signaturePopup: PopupWindow? = null
    private var createSignatureDialog: CustomDialog? = null
    /**
     * Read from the "PostItNidToOpen" extra and only stored here; other code reads it through the
     * public getter.
     */
    var postItNidToOpen: String? = null
        private set
    /**
     * Kept so onDone can cancel the print rendering while it is running.
     */
    private var printTask: AsyncTask<Void, Int, PrintPageList>? = null
    private var totalPageNumberTextView: TextView? = null
    private var loadingDialog: CustomProgressDialog? = null
    private var printProgressDialog: ProgressDialog? = null
    /**
     * Holds the most recently begun transaction; every method that sets it commits and executes it
     * at once, so it never stays pending.
     */
    private var fragmentTransaction: FragmentTransaction? = null

    /**
     * Attached to the four color swatches inside the pen color popup; the swatch's id selects the
     * color.
     */
    private val penColorClickListener: View.OnClickListener = View.OnClickListener { v ->
        penColorSelectedOnClickListenerMethod(v)
    }

    /**
     * Attached to the pen color icon. It opens the color popup next to the icon, at the icon's
     * top-left screen position.
     */
    private val penColorSelectedClickListener: View.OnClickListener = View.OnClickListener { v ->
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        showSelectPenColorPopUp(this, location[0], location[1])
    }

    /**
     * Shared by the previous and next highlight buttons; the handler tells them apart by view id.
     */
    private val highlightNavigationClickListener: View.OnClickListener = View.OnClickListener { v ->
        highlightNextPreviousOnClickListenerMethod(v)
    }

    private val searchClickListener: View.OnClickListener = View.OnClickListener {
        searchPdfImageViewOnClickListenerMethod()
    }

    /**
     * Called when the user validates the text to search in the document.
     */
    private val searchTextEditorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        searchTextOnEditorActionListenerMethod(v, actionId)
    }

    /**
     * The toolbar is switched to the thumbnail toolbar first, then the thumbnail fragment is shown
     * in place of the page viewer.
     */
    private val thumbnailClickListener: View.OnClickListener = View.OnClickListener {
        showPdfAndHideThumbnail()
        attachThumbnailFragment()
    }

    /**
     * Bound to the thumbnail toolbar. Running thumbnail tasks are cancelled before the swap
     * because the detach step recycles every row bitmap. After the swap, the current page is
     * reopened unless the document is sealed.
     */
    private val pdfClickListener: View.OnClickListener = View.OnClickListener {
        cancelPendingPagesThumbnailRendering()
        showPdfToolbar()
        detachThumbnailFragmentAndAttachPdfViewerFragment()
        updateDrawingOverloadBitmapDrawn(true)
        if (!pdfViewerFragment.isDocumentSealedFlag()) {
            pdfViewerFragment.learnMoreTextViewClickListenerMethod(pdfViewerFragment.getPageNumber())
        }
    }

    private val printClickListener: View.OnClickListener = View.OnClickListener { v: View ->
        v.getLocationOnScreen(IntArray(2))
        // Opens the print dialog, whose state callback later drives renderPagesOfPdfToPrint.
        showPrintOptionsPopup()
    }

    private val summaryClickListener: View.OnClickListener = View.OnClickListener {
        it.getLocationOnScreen(IntArray(3))
        // Shows the file's summary text in a plain dialog.
        showSummaryOptionsPopup()
    }

    /**
     * Opens the signature list popup anchored at the tapped signature button.
     */
    private val signatureClickListener: View.OnClickListener = View.OnClickListener { v ->
        showSelectSignaturePopUp(this, v)
    }

    private val sealDocumentClickListener: View.OnClickListener = View.OnClickListener {
        pdfViewerFragment.finishSealingDocument()
    }

    /**
     * Called when the user chooses a signature.
     */
    private val signatureItemClickListener: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { parent, _, position, _ ->
            val selectedSignature = parent.adapter.getItem(position) as SignatureImage
            // Only a signature whose bitmap is loaded can be placed. Tapping one without a bitmap
            // leaves the popup open and does nothing.
            if (selectedSignature.hasBitmap()) {
                pdfViewerFragment.clickListenerToChooseSignature(selectedSignature)
                signaturePopup?.dismiss()
            }
        }

    private val undoDrawingClickListener: View.OnClickListener = View.OnClickListener {
        // Hands undo to the fragment, which resets the last drawing or the page's first drawing.
        pdfViewerFragment.reinitializeLastDrawingOrPageFirstDrawing()
    }

    private val annotationsClickListener: View.OnClickListener = View.OnClickListener {
        showAnnotations()
    }

    private val terminateDrawingClickListener: View.OnClickListener = View.OnClickListener {
        // The drawing toolbar is wired only on tablet layouts, so on phones this button does
        // nothing.
        if (!ViewUtils.isTabletFragmentActivity(this)) {
            return@OnClickListener
        }
        // The pen color icon is hidden before drawing ends, so it does not stay on screen after
        // the drawing tools close.
        findViewById<ImageView>(ViewIds.penColorImageView).visibility = View.INVISIBLE
        pdfViewerFragment.terminateDrawing()
    }

    private val pageNavigationClickListener: View.OnClickListener = View.OnClickListener {
        nextOrPreviousPageOnclickListenerMethod(it)
    }

    private val goToPageEditorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        goToPageOnEditorActionListenerMethod(v, actionId)
    }

    private val terminateZoomClickListener: View.OnClickListener = View.OnClickListener {
        // Resets the zoom, then swaps the zoom bar for the documentation tools bar.
        pdfViewerFragment.getZoomImageView()?.resetZoom()
        ViewUtils.setVisibleOrGone(findViewById<View>(R.id.terminate_zoom_document_bar), false)
        ViewUtils.setVisibleOrGone(findViewById<View>(R.id.documentation_tools_linear_layout), true)
    }

    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast carries the network state. Network back in online mode: nothing
            // happens. Network lost: the signature button is hidden. Network back in offline mode
            // with auto-sync allowed: an online check task runs; otherwise nothing happens. For
            // example, losing the network in online mode hides the signature button, and regaining
            // it afterwards does not show the button again.
            val isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false)
            if (isNetworkAvailable && LBApplication.getApplication(this@LB_Activity_PDF_Viewer)?.isOnlineMode == true) {
                return
            }
            if (!isNetworkAvailable) {
                ViewUtils.setVisibleOrGone(findViewById<ImageView>(ViewIds.signatureImageView), false)
            } else if (LBApplication.getApplication(this@LB_Activity_PDF_Viewer)?.isAutoSyncAllowed == true) {
                // Runs on the thread-pool executor, so it does not wait behind other AsyncTasks on
                // the default serial executor.
                PdfOnlineCheckTask(this@LB_Activity_PDF_Viewer).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    private val drawingClickListener: View.OnClickListener = View.OnClickListener { v ->
        LBApplication.getApplication(this@LB_Activity_PDF_Viewer)?.addLog(LogEvent("$logTag drawingClickListener on click"))
        // The listener is set only on the pen, marker and eraser layouts, so the cast to ViewGroup
        // matches each of them.
        drawingOnClickListenerMethod(v as ViewGroup)
    }

    private val backTouchListener: View.OnTouchListener = View.OnTouchListener { _, _ ->
        isBackTouched = true
        // Returning false leaves the touch unconsumed, so the click listener on the same layout
        // still fires.
        false
    }

    private val backClickListener: View.OnClickListener = View.OnClickListener {
        backListenerMethod()
    }

    /**
     * Imports a signature image picked from the gallery.
     */
    private val signatureImageLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            val intent = it.data
            // The picked image is decoded in full before its size is known. The JPEG at quality
            // 100 in bao supplies the fallback size when no other size can be read.
            var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, intent?.data)
            val bao = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao)
            var imageSizeInBytes = bao.toByteArray().size
            // Empty when the result carries no uri, in which case the file-scheme branch below is
            // not taken.
            val imgPath = intent?.data?.path ?: ""
            // The file size is read according to the scheme of the received uri
            if (intent?.data?.scheme.equals("file")) {
                // For a file uri the size is the length of the file on disk.
                imageSizeInBytes = File(imgPath).length().toInt()
            } else if (intent?.data?.scheme.equals("content")) {
                // For a content uri the size comes from the provider's OpenableColumns.SIZE column
                // of the first row; if that value is null, the compressed size is kept.
                val returnCursor = intent?.data?.let { uri -> contentResolver.query(uri, null, null, null, null) }
                val sizeIndex = returnCursor?.getColumnIndex(OpenableColumns.SIZE) ?: 0
                returnCursor?.moveToFirst()
                imageSizeInBytes = returnCursor?.getString(sizeIndex)?.toInt() ?: bao.toByteArray().size
                returnCursor?.close()
            }
            // Sizes are in bytes. A 12,000,000-byte image is rejected with a toast. A
            // 3,000,000-byte image is re-encoded at JPEG quality 40 and decoded back before
            // upload. A 1,500,000-byte image is uploaded unchanged.
            if (imageSizeInBytes > 10000000) {
                Toast.makeText(this, resources.getString(R.string.SIGNATURE_MAX_SIZE), Toast.LENGTH_LONG).show()
            } else {
                if (imageSizeInBytes > 2000000) {
                    bao.reset()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bao)
                    // Decoding the recompressed bytes gives a bitmap that carries the lower
                    // quality, so bitmapToBase64 encodes the smaller image.
                    bitmap = BitmapFactory.decodeByteArray(bao.toByteArray(), 0, bao.size())
                    Toast.makeText(this, resources.getString(R.string.SIGNATURE_TRANSFORM), Toast.LENGTH_LONG).show()
                }

                val signatureBase64 = ViewUtils.bitmapToBase64(bitmap)
                // Imported signatures are uploaded with a null dialog, unlike drawn ones, which
                // pass the create-signature dialog.
                SignatureLoader.uploadSignature(signatureBase64, this, null)
            }
        }
    }

    /**
     * Called when the user has drawn a signature.
     */
    override fun onDrawingChanged(lb_drawing_view: LB_Drawing_View) {
        // Each change of the drawing view is checked. Nothing happens while the canvas has no
        // bitmap.
        val canvasBitmap = lb_drawing_view.getCanvasBitmap()
        val minSize = this.resources.getDimension(R.dimen.min_signature_dimensions).toInt()
        if (canvasBitmap == null) {
            return
        }
        // Cropping trims the drawing to its content. A null crop result shows the generic error
        // dialog instead of uploading.
        val croppedSignature = CroppedBitmap.Companion.crop(this, canvasBitmap)
        val signatureBitmap = croppedSignature?.getBitmap()
        if (signatureBitmap == null) {
            ViewUtils.showUnknownErrorDialog(this)
            return
        }
        // Both sides must be strictly larger than min_signature_dimensions. With a 100 px minimum,
        // a 300 by 80 crop is too short and shows the too-small dialog, while 300 by 120 is
        // uploaded.
        if (signatureBitmap.width > minSize && signatureBitmap.height > minSize) {
            val signature = ViewUtils.bitmapToBase64(signatureBitmap)
            val dialog = createSignatureDialog
            // The dialog exists only after showCreateSignatureWindow has run; without it, the
            // drawn signature is not uploaded.
            if (dialog != null) {
                SignatureLoader.uploadSignature(signature, this, dialog)
            }
        } else {
            showSignatureTooSmallDialog()
        }
    }

    /**
     * Function to initialize the fragments
     */
    private fun setFragment() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag setFragment"))

        fragmentTransaction = supportFragmentManager.beginTransaction()
        // Both fragments share one container. The thumbnail fragment is added first and hidden, so
        // only the page viewer is visible and each later switch is a hide/show pair. The tags let
        // the fragment manager find each fragment again.
        fragmentTransaction?.add(R.id.pdf_viewer_fragment_frame, thumbnailFragment, "pdf_viewer_thumbnail_fragment_tag")
        fragmentTransaction?.hide(thumbnailFragment)
        fragmentTransaction?.add(R.id.pdf_viewer_fragment_frame, pdfViewerFragment, "pdf_viewer_fragment")
        fragmentTransaction?.show(pdfViewerFragment)
        fragmentTransaction?.commit()
        // Executing at once makes both fragments attached before onCreate continues.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Function that enable a set of function when the UI getting out of the full screen UI.
     */
    private fun backToNotFullScreenUI() {
        // Leaves full-screen mode by showing the toolbar and hiding the exit bar; this is wired
        // only on phone layouts.
        findViewById<Toolbar>(ViewIds.toolbar).visibility = View.VISIBLE
        findViewById<View>(ViewIds.fullScreenBar).visibility = View.GONE
    }

    /**
     * Function that enable a set of function when the UI getting to full screen UI.
     */
    private fun backToFullScreenUI() {
        findViewById<Toolbar>(ViewIds.toolbar).visibility = View.GONE
        findViewById<View>(ViewIds.fullScreenBar).visibility = View.VISIBLE
        // Brought to front so the exit bar draws above the document content in the shared parent.
        findViewById<View>(ViewIds.fullScreenBar).bringToFront()
    }

    /**
     * Function that set views for every view's elements of the UI.
     */
    private fun setViewElements() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag setViewElements"))

        // A single popup instance is created here and reused; showSelectPenColorPopUp replaces its
        // content each time it opens.
        penColorPopup = PopupWindow(this)

        findViewById<ImageView>(ViewIds.backImageView).setOnClickListener(backClickListener)

        ViewUtils.setTextSafe(findViewById<TextView>(ViewIds.backTextView), backButtonText)

        findViewById<TextView>(ViewIds.backTextView).setOnClickListener(backClickListener)
        findViewById<TextView>(ViewIds.titleTextView).text = meetingFile?.getTitle()

        findViewById<LinearLayout>(ViewIds.backLinearLayout).setOnClickListener(backClickListener)
        findViewById<LinearLayout>(ViewIds.backLinearLayout).setOnTouchListener(backTouchListener)

        findViewById<RelativeLayout>(ViewIds.thumbnailToolbarRelativeLayout).setOnClickListener(pdfClickListener)

        findViewById<AppCompatImageView>(ViewIds.printImageView)?.setOnClickListener(printClickListener)
        // The button is hidden only when hasSummary is false. A null file keeps it visible and
        // wired, and the summary dialog then shows an empty string.
        if (meetingFile?.hasSummary == false) {
            findViewById<AppCompatImageView>(ViewIds.summaryImageView)?.visibility = View.GONE
        } else {
            findViewById<AppCompatImageView>(ViewIds.summaryImageView)?.setOnClickListener(summaryClickListener)
        }

        findViewById<ImageView>(ViewIds.searchImageView).setOnClickListener(searchClickListener)

        findViewById<ImageView>(ViewIds.thumbnailImageView).setOnClickListener(thumbnailClickListener)

        findViewById<LinearLayout>(ViewIds.undoLinearLayout).setOnClickListener(undoDrawingClickListener)
        // The pen is the default tool, so a color picked before any tool click applies to the pen.
        selectedDrawingTool = findViewById<LinearLayout>(ViewIds.penLinearLayout)

        if (ViewUtils.isTabletFragmentActivity(this)) {
            // The tag holds the current pen color, starts at blue and is rewritten on every swatch
            // pick.
            findViewById<LinearLayout>(ViewIds.penLinearLayout).tag = "#FF0000FF"
            findViewById<ImageView>(ViewIds.penColorImageView).setOnClickListener(penColorSelectedClickListener)
            findViewById<LinearLayout>(ViewIds.penLinearLayout).setOnClickListener(drawingClickListener)
            findViewById<LinearLayout>(ViewIds.markerLinearLayout).setOnClickListener(drawingClickListener)
            findViewById<LinearLayout>(ViewIds.eraserLinearLayout).setOnClickListener(drawingClickListener)
        }

        (findViewById<View>(ViewIds.drawingFrameLayout)
            .findViewById<View>(R.id.terminate_drawing_button) as Button)
            .setOnClickListener(terminateDrawingClickListener)

        // The page field and the total label sit inside the search bar layout, which
        // searchPdfImageViewOnClickListenerMethod shows and fills.
        totalPageNumberTextView = findViewById<View>(ViewIds.searchPdfLinearLayout)
            .findViewById<View>(R.id.total_page_number_text_view) as TextView
        val pageIndex = findViewById<View>(ViewIds.searchPdfLinearLayout)
            .findViewById<View>(R.id.pdf_navigation_index_of_page) as EditText
        pageIndexEditText = pageIndex
        pageIndexEditText?.setOnEditorActionListener(goToPageEditorActionListener)
        (findViewById<View>(ViewIds.searchPdfLinearLayout)
            .findViewById<View>(R.id.pdf_navigation_search_word_edit_text) as EditText)
            .setOnEditorActionListener(searchTextEditorActionListener)

        findViewById<TextView>(R.id.previous_highlight_text_view).setOnClickListener(highlightNavigationClickListener)
        findViewById<TextView>(R.id.next_highlight_text_view).setOnClickListener(highlightNavigationClickListener)
        (findViewById<View>(ViewIds.searchPdfLinearLayout)
            .findViewById<View>(R.id.page_previous_image_view) as ImageView)
            .setOnClickListener(pageNavigationClickListener)
        (findViewById<View>(ViewIds.searchPdfLinearLayout)
            .findViewById<View>(R.id.page_next_image_view) as ImageView)
            .setOnClickListener(pageNavigationClickListener)

        findViewById<ImageView>(ViewIds.signatureImageView).setOnClickListener(signatureClickListener)

        signaturePopup = PopupWindow(this)

        (findViewById<View>(ViewIds.terminateSealDocumentBar)
            .findViewById<View>(R.id.terminate_seal_document_button) as Button)
            .setOnClickListener(sealDocumentClickListener)

        // The seal bar starts hidden.
        ViewUtils.setVisibleOrGone(findViewById<View>(ViewIds.terminateSealDocumentBar), false)

        (findViewById<View>(ViewIds.terminateZoomDocumentBar)
            .findViewById<View>(R.id.terminate_zoom_button) as Button)
            .setOnClickListener(terminateZoomClickListener)

        findViewById<ImageView>(ViewIds.annotationsImageView).setOnClickListener(annotationsClickListener)

        // These three calls read meetingFile and the shared document, so they run after the button
        // listeners are set and before the fragments are added.
        showOrHideSyncOrRemoveDocumentOffline()
        initSignatureButtons()
        hideToolBarButtonIfBasicPdfViewer()

        findViewById<AppCompatImageView>(ViewIds.bookmarkImageView).setOnClickListener { showOrHideBookmarkFrame() }
        // Full-screen mode is offered only on phone layouts; tablets keep the toolbar.
        if (!ViewUtils.isTabletFragmentActivity(this)) {
            findViewById<AppCompatImageView>(ViewIds.fullScreenImageView).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.fullScreenImageView).setOnClickListener { backToFullScreenUI() }

            findViewById<View>(ViewIds.fullScreenBar).findViewById<Button>(R.id.terminateFullScreen)
                .setOnClickListener { backToNotFullScreenUI() }
        }
    }

    /**
     * Function that shows the thumbnail fragment and hides the pdf viewer fragment.
     */
    private fun attachThumbnailFragment() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag attachThumbnailFragment"))

        // The flag is set before the transaction so code that runs while it executes already sees
        // the thumbnails as displayed.
        isThumbnailDisplayed = true

        val transaction = supportFragmentManager.beginTransaction()

        fragmentTransaction = transaction
        transaction.hide(pdfViewerFragment)
        // setCustomAnimations applies only to operations added after it. The hide of the viewer
        // therefore switches at once, while the show of the thumbnails slides in.
        addAnimationToFragment(transaction)
        transaction.show(thumbnailFragment)
        transaction.commit()
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Function to set the slide animation of a fragment switch
     */
    private fun addAnimationToFragment(user_nodes_fragment_transaction: FragmentTransaction) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag addAnimationToFragment"))

        // The four animators are the enter, exit, pop-enter and pop-exit animations, in that
        // order.
        user_nodes_fragment_transaction.setCustomAnimations(
            R.animator.fragment_slide_from_top,
            R.animator.fragment_slide_from_bottom,
            R.animator.fragment_slide_from_top,
            R.animator.fragment_slide_from_bottom,
        )
    }

    /**
     * Cancels the thumbnail rendering tasks that are still running.
     */
    private fun cancelPendingPagesThumbnailRendering() {
        // Only tasks still running are cancelled, with interruption allowed; with no thumbnail
        // rows nothing is checked.
        if (ViewUtils.isNotEmpty(thumbnailFragment.thumbnailRows)) {
            for (thumbnailTask in thumbnailFragment.runningTasks) {
                if (ViewUtils.isTaskRunning(thumbnailTask)) {
                    thumbnailTask.cancel(true)
                }
            }
        }
    }

    /**
     * Function that shows the annotation list.
     */
    private fun showAnnotationsDialog() {
        val documentViewerAnnotationListDialogFragment = NotesListDialog()
        documentViewerAnnotationListDialogFragment.show(supportFragmentManager, "annotation_dialog_fragment")
    }

    /**
     * Function that shows the thumbnail toolbar with the number of pages.
     */
    private fun showPdfAndHideThumbnail() {
        // The page-viewer toolbar is replaced by the thumbnail toolbar, and the search bar and
        // documentation tools are hidden while thumbnails show.
        ViewUtils.setViewVisibility(findViewById<RelativeLayout>(ViewIds.pdfToolbarRelativeLayout), View.GONE)
        ViewUtils.setViewVisibility(findViewById<RelativeLayout>(ViewIds.thumbnailToolbarRelativeLayout), View.VISIBLE)

        // The count is the size of the fragment's page-size map, for example "12 pages" for twelve
        // entries.
        val pager_text = "${getPdfStructureHashMap()?.size} pages"
        ViewUtils.setTextSafe(findViewById<TextView>(ViewIds.pagesCountTextView), pager_text)

        ViewUtils.setVisibleOrGone(findViewById<View>(ViewIds.searchPdfLinearLayout), false)
        ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(ViewIds.documentationToolsLinearLayout), false)
    }

    /**
     * Shows the pdf viewer toolbar and hides the thumbnail toolbar.
     */
    fun showPdfToolbar() {
        ViewUtils.setViewVisibility(findViewById<RelativeLayout>(ViewIds.pdfToolbarRelativeLayout), View.VISIBLE)
        ViewUtils.setViewVisibility(findViewById<RelativeLayout>(ViewIds.thumbnailToolbarRelativeLayout), View.GONE)
    }

    /**
     * Function that shows or hides the search bar.
     */
    private fun searchPdfImageViewOnClickListenerMethod() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag searchPdfImageViewOnClickListenerMethod"))

        // Toggles the search bar. On show, the page field gets the 1-based current page and the
        // label gets "of N" from the page-size count, provided that map is loaded. On hide, the
        // fragment's search navigation map is cleared.
        if (findViewById<View>(ViewIds.searchPdfLinearLayout)?.visibility == View.GONE) {
            findViewById<View>(ViewIds.searchPdfLinearLayout)?.visibility = View.VISIBLE

            findViewById<View>(ViewIds.searchPdfLinearLayout)?.bringToFront()

            if (pdfViewerFragment.pdfPageManager?.pageSizes != null) {
                pageIndexEditText?.setText((pdfViewerFragment.getPageNumber() + 1).toString())

                val pager_text = resources.getString(
                    R.string.OF_Y,
                    pdfViewerFragment.pdfPageManager?.pageSizes?.size.toString()
                )
                totalPageNumberTextView?.text = pager_text
            }
        } else {
            findViewById<View>(ViewIds.searchPdfLinearLayout)?.visibility = View.GONE
            pdfViewerFragment.cleanPdfSearchNavigationMap()
        }
    }

    /**
     * Function that shows or hides the bookmark's frame.
     */
    private fun showOrHideBookmarkFrame() {

        // A visible frame is hidden; otherwise it is positioned and shown. The click listeners on
        // its three actions are set again on each opening.
        if (findViewById<View>(ViewIds.bookmarkFrameLayout).visibility == View.VISIBLE) {
            findViewById<View>(ViewIds.bookmarkFrameLayout).visibility = View.GONE
        } else {
            val location = IntArray(2)
            findViewById<AppCompatImageView>(ViewIds.bookmarkImageView).getLocationOnScreen(location)
            val right = ViewHelper.getScreenWidth(this)

            val vto = findViewById<View>(ViewIds.bookmarkFrameLayout).viewTreeObserver
            // The frame's width is known only after layout, so the offset is computed in a
            // one-shot layout listener that removes itself. With a 1080 px screen, a 400 px frame
            // and 16 px padding, x is 664. On tablets the toolbar width is added, because margin
            // is negative and x - margin equals x plus that width.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val width = findViewById<View>(ViewIds.bookmarkFrameLayout).width
                    val x = right - width - resources.getDimension(R.dimen.padding)
                    val buttonXLabel: Float = if (ViewUtils.isTabletFragmentActivity(this@LB_Activity_PDF_Viewer)) {
                        val margin = -resources.getDimension(R.dimen.pdf_viewer_tool_bar_width)
                        x - margin
                    } else {
                        x
                    }
                    findViewById<View>(ViewIds.bookmarkFrameLayout).translationX = buttonXLabel

                    findViewById<View>(ViewIds.bookmarkFrameLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

            findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.goToBookmark)
                .setOnClickListener { goToBookmark() }
            findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.deleteBookmark)
                .setOnClickListener { deleteBookmark() }
            findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.addBookmark)
                .setOnClickListener { addBookmark() }

            findViewById<View>(ViewIds.bookmarkFrameLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Function called when the user taps on a thumbnail's page.
     * Displays the pdf viewer fragment at that page.
     */
    fun navigateFromThumbnailPdfToPdfPage(page_num: Int) {
        // Called from the thumbnail fragment with a 0-based page. Pending renders are cancelled
        // before the swap, and the page is opened only when the document is not sealed.
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag navigateFromThumbnailPdfToPdfPage"))

        cancelPendingPagesThumbnailRendering()
        detachThumbnailFragmentAndAttachPdfViewerFragment()
        if (!pdfViewerFragment.isDocumentSealedFlag()) {
            pdfViewerFragment.learnMoreTextViewClickListenerMethod(page_num)
        }
    }

    /**
     * Hides the thumbnail fragment, shows the pdf viewer fragment and frees the thumbnails bitmaps.
     */
    private fun detachThumbnailFragmentAndAttachPdfViewerFragment() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag detachThumbnailFragmentAndAttachPdfViewerFragment"))

        // The flag is cleared before the transaction, mirroring attachThumbnailFragment.
        isThumbnailDisplayed = false

        val transaction = supportFragmentManager.beginTransaction()
        fragmentTransaction = transaction
        transaction.hide(thumbnailFragment)
        transaction.show(pdfViewerFragment)
        // Row bitmaps are released while the thumbnails are hidden. The rows stay in the list with
        // null images until they are rendered again.
        freeThumbnailRowObjectsBitmaps(thumbnailFragment.thumbnailRows)
        transaction.commit()
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Recycles all four images of a row, then nulls the fields so the row keeps no reference to a
     * recycled bitmap.
     */
    private fun freeLBDocumentationThumbnailRowObjectBitmaps(lb_thumbnail_row_object: PageImages) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag freeLBDocumentationThumbnailRowObjectBitmaps"))

        ViewHelper.recycleBitmap(lb_thumbnail_row_object.thumbnail)
        ViewHelper.recycleBitmap(lb_thumbnail_row_object.preview)
        ViewHelper.recycleBitmap(lb_thumbnail_row_object.cropped)
        ViewHelper.recycleBitmap(lb_thumbnail_row_object.original)
        lb_thumbnail_row_object.thumbnail = null
        lb_thumbnail_row_object.preview = null
        lb_thumbnail_row_object.cropped = null
        lb_thumbnail_row_object.original = null
    }

    private fun freeThumbnailRowObjectsBitmaps(lb_thumbnail_row_objectArrayList: ArrayList<PageImages>?) {
        if (lb_thumbnail_row_objectArrayList == null) {
            return
        }
        for (i in 0 until lb_thumbnail_row_objectArrayList.size) {
            freeLBDocumentationThumbnailRowObjectBitmaps(lb_thumbnail_row_objectArrayList[i])
        }
        // After a batch of bitmaps is recycled, the collector is asked to run; the runtime may
        // ignore the request.
        System.gc()
    }

    /**
     * Function called when the user starts or stops drawing.
     * Disables the thumbnail, search, annotations and print buttons while drawing.
     */
    fun enableOrDisableThumbnailAndSearchWhileDrawing(drawingIsBeingUsed: Boolean) {
        // Called with true when a drawing tool is clicked, which disables search, thumbnails,
        // annotations and print until it is called again with false.
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag enableOrDisableThumbnailAndSearchWhileDrawing"))

        ViewUtils.setEnabled(findViewById<ImageView>(ViewIds.searchImageView), !drawingIsBeingUsed)
        ViewUtils.setEnabled(findViewById<ImageView>(ViewIds.thumbnailImageView), !drawingIsBeingUsed)
        ViewUtils.setEnabled(findViewById<ImageView>(ViewIds.annotationsImageView), !drawingIsBeingUsed)
        ViewUtils.setEnabled(findViewById<AppCompatImageView>(ViewIds.printImageView), !drawingIsBeingUsed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdf_viewer)

        // Returns early when the user is not logged in. In that case no receivers are registered
        // and no views are wired.
        if (ViewUtils.redirectIfNotLoggedIn(this, savedInstanceState)) {
            return
        }

        // The file comes from the shared viewer file manager and can be null; code that uses it
        // reads it through safe calls.
        meetingFile = ViewerFileManager.obtainInstance().getDocument()

        // The system connectivity receiver is registered only when a network is present. onDestroy
        // is given the field even when it is still null.
        if (ViewUtils.isNetworkConnected(this)) {
            // Filter to monitor network changes
            val f = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            connectivityReceiver = ConnectivityReceiver(this)
            ViewUtils.registerReceiverSafely(this, connectivityReceiver, f)
        }

        val intent = intent

        if (intent != null) {
            backButtonText = intent.getStringExtra("back_button_text")
            // A missing or empty label falls back to the BACK string.
            if (ViewUtils.isNullOrEmpty(backButtonText)) backButtonText = resources.getString(R.string.BACK)

            isBasicPdfViewer = intent.getBooleanExtra("basic_pdf_viewer", false)
            isFullViewerFromMiniViewer = intent.getBooleanExtra("isFullViewerFromMiniViewer", false)
            postItNidToOpen = intent.getStringExtra("PostItNidToOpen")
        }

        setViewElements()
        setFragment()
        // Stroke widths are read last; until then the three strokes are 0, but tools can only be
        // picked once the screen is shown.
        setToolStrokeWidths()

        // The in-app connectivity receiver is registered in every run that gets past the login
        // check.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            connectivityBroadcastReceiver,
            IntentFilter(ConnectivityReceiver.EVENT_CHANGE_NETWORK)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers are unregistered through helpers; the system receiver field is null when
        // no network was present in onCreate.
        ViewUtils.unregisterFromManager(connectivityBroadcastReceiver, LocalBroadcastManager.getInstance(this))
        ViewUtils.unregisterReceiverSafely(this, connectivityReceiver)
    }

    /**
     * Called when the bookmark of the page has been removed.
     */
    override fun onClose() {

        findViewById<AppCompatImageView>(ViewIds.bookmarkImageView)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark))
        findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.deleteBookmark).visibility = View.GONE
        findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.goToBookmark).visibility = View.GONE
    }

    /**
     * Called with the bookmarked page text when a bookmark is added. It colors the icon, enables
     * and shows delete, and sets the go-to label to that page.
     */
    override fun onAccept(str: String?) {
        findViewById<AppCompatImageView>(ViewIds.bookmarkImageView)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark_colored))

        ViewUtils.setEnabled(findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById(R.id.deleteBookmark), true)
        findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.deleteBookmark).visibility = View.VISIBLE
        val goToBookmark = findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.goToBookmark)
        goToBookmark?.text = getString(R.string.BOOKMARK_GO_TO_PAGE_X, str)
        goToBookmark.visibility = View.VISIBLE
    }

    /**
     * Same display as onAccept but without re-enabling the delete entry; it shows an existing
     * bookmark for the page.
     */
    override fun onOpen(str: String?) {
        findViewById<AppCompatImageView>(ViewIds.bookmarkImageView)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark_colored))
        findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.deleteBookmark).visibility = View.VISIBLE

        val goToBookmark = findViewById<View>(ViewIds.bookmarkFrameLayout).findViewById<TextView>(R.id.goToBookmark)
        goToBookmark?.text = getString(R.string.BOOKMARK_GO_TO_PAGE_X, str)
        goToBookmark.visibility = View.VISIBLE
    }

    /**
     * Function that shows the page of the bookmark
     */
    private fun goToBookmark() {
        // Each bookmark action delegates to the fragment and then closes the frame.
        pdfViewerFragment.goToBookmark()
        findViewById<View>(ViewIds.bookmarkFrameLayout).visibility = View.GONE
    }

    /**
     * Function that deletes a bookmark
     */
    private fun deleteBookmark() {
        pdfViewerFragment.deleteBookMark()
        findViewById<View>(ViewIds.bookmarkFrameLayout).visibility = View.GONE
    }

    /**
     * Function that adds a bookmark
     */
    private fun addBookmark() {
        pdfViewerFragment.addBookMark()
        findViewById<View>(ViewIds.bookmarkFrameLayout).visibility = View.GONE
    }

    override fun onLogin(
        annotationId: String?,
        pageId: String?,
        documentViewerAnnotationListDialogFragment: NotesListDialog
    ) {
        // The annotation is removed from the fragment first. The list size is then read: with more
        // than one entry only the dialog row is removed, otherwise (one entry, none, or a null
        // list that reads as -1) the dialog is dismissed.
        if (pageId != null && annotationId != null) {
            pdfViewerFragment.removeAnnotation(annotationId, pageId)
        }
        if ((pdfViewerFragment.annotations?.size ?: -1) > 1) {
            if (annotationId != null && pageId != null) {
                documentViewerAnnotationListDialogFragment.removeAnnotation(annotationId, pageId)
            }
        } else {
            documentViewerAnnotationListDialogFragment.dismiss()
        }
    }

    /**
     * Function that goes to the next or previous page
     */
    private fun nextOrPreviousPageOnclickListenerMethod(v: View) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag nextOrPreviousPageOnclickListenerMethod"))

        val editText: EditText

        when (v.id) {
            R.id.page_next_image_view -> {
                // With no page manager the count is -1, so next never moves. With 5 pages and
                // current page 4, 4 + 1 < 5 fails and nothing changes; at page 3 it moves to 4 and
                // the field shows 5.
                val pageCount = pdfViewerFragment.pdfPageManager?.pageSizes?.size ?: -1
                if (pdfViewerFragment.getPageNumber() + 1 < pageCount) {
                    pdfViewerFragment.setPageNumber(pdfViewerFragment.getPageNumber() + 1)
                    editText = pageIndexEditText ?: return
                } else {
                    return
                }
            }
            R.id.page_previous_image_view -> {
                // Previous stops at page 0. The field is updated only when it exists; the page
                // change happens even when it does not.
                if (pdfViewerFragment.getPageNumber() - 1 >= 0) {
                    pdfViewerFragment.setPageNumber(pdfViewerFragment.getPageNumber() - 1)
                    editText = pageIndexEditText ?: return
                } else {
                    return
                }
            }
            else -> return
        }

        editText.setText((pdfViewerFragment.getPageNumber() + 1).toString())
    }

    /**
     * Function that goes to the page entered by the user
     */
    private fun goToPageOnEditorActionListenerMethod(v: TextView, actionId: Int): Boolean {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag goToPageOnEditorActionListenerMethod"))
        var isActionCallHandle = true
        // Only the Go action is handled. Other actions return false so the editor applies its
        // default handling, and non-numeric text is consumed without moving.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            val text_entered = v.text.toString()
            if (ViewUtils.isInteger(text_entered)) {
                val searchIntValue = Integer.valueOf(text_entered)
                val pageCount = pdfViewerFragment.pdfPageManager?.pageSizes?.size ?: -1
                // Numbers above the page count are clamped to the last page. On a 10-page
                // document, entering 12 opens page index 9 and the field shows 10, while entering
                // 3 opens page index 2. Without a page manager the count is -1, so every number
                // takes the clamp branch and page 0 opens.
                if (searchIntValue > pageCount) {
                    pdfViewerFragment.cleanPdfSearchMap()
                    pdfViewerFragment.setPageNumber(
                        pdfViewerFragment.pdfPageManager?.pageSizes?.let { it.size - 1 } ?: 0
                    )
                    pageIndexEditText?.setText(
                        pdfViewerFragment.pdfPageManager?.pageSizes?.size.toString()
                    )
                } else {
                    pdfViewerFragment.cleanPdfSearchMap()
                    pdfViewerFragment.setPageNumber(searchIntValue - 1)
                }
                // The keyboard is closed after a numeric jump; it is tied to the thumbnail
                // button's window.
                ViewUtils.hideKeyboard(this, findViewById<ImageView>(ViewIds.thumbnailImageView))
            }
        } else {
            isActionCallHandle = false
        }
        return isActionCallHandle
    }

    /**
     * Function that searches the text entered by the user
     */
    private fun searchTextOnEditorActionListenerMethod(v: TextView, actionId: Int): Boolean {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag searchTextOnEditorActionListenerMethod"))
        var isActionCallHandle = false
        if (actionId == EditorInfo.IME_ACTION_GO) {
            val textToFind = v.text.toString()
            // Empty text is not consumed, so no search runs and the editor keeps its default
            // action.
            if (textToFind == "") {
                return false
            }
            pdfViewerFragment.searchText(textToFind)
            val pageContentLayout = pdfViewerFragment.getPageContentLayout()
            if (pageContentLayout != null) {
                // The highlight overlay is rebuilt on the current page layout so the new results
                // are drawn.
                pdfViewerFragment.generateHighlightView(pageContentLayout)
            }
            isActionCallHandle = true
        }
        return isActionCallHandle
    }

    /**
     * Highlights the next or the previous search result.
     */
    private fun highlightNextPreviousOnClickListenerMethod(view: View) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag highlightNextPreviousOnClickListenerMethod"))
        // With no results both buttons do nothing. The page content's hit rectangle is passed
        // along so each highlight can be placed relative to the visible page.
        if (pdfViewerFragment.getHighlightRects().size <= 0) {
            return
        }
        val rect = Rect()
        pdfViewerFragment.getPageContentLayout()?.getHitRect(rect)

        when (view.id) {
            R.id.next_highlight_text_view -> {
                // With 3 results, next from index 1 turns off 1 and lights 2. At index 2, which is
                // the last, it only re-lights 2, so the index never passes the last result.
                if (pdfViewerFragment.getHighlightIndex() + 1 < 0
                    || pdfViewerFragment.getHighlightIndex() >= pdfViewerFragment.getHighlightRects().size - 1
                ) {
                    pdfViewerFragment.highlightRect(pdfViewerFragment.getHighlightRects().size - 1, true, rect)
                } else {
                    pdfViewerFragment.highlightRect(pdfViewerFragment.getHighlightIndex(), false, rect)
                    pdfViewerFragment.setHighlightIndex(pdfViewerFragment.getHighlightIndex() + 1)
                    pdfViewerFragment.highlightRect(pdfViewerFragment.getHighlightIndex(), true, rect)
                }
            }
            R.id.previous_highlight_text_view -> {
                // At index 0, previous re-lights the first result. A negative index does nothing.
                // Otherwise the current result is turned off and the one before it lit.
                if (pdfViewerFragment.getHighlightIndex() == 0) {
                    pdfViewerFragment.highlightRect(0, true, rect)
                    return
                }
                if (pdfViewerFragment.getHighlightIndex() < 1) {
                    return
                }
                pdfViewerFragment.highlightRect(pdfViewerFragment.getHighlightIndex(), false, rect)
                pdfViewerFragment.setHighlightIndex(pdfViewerFragment.getHighlightIndex() - 1)
                pdfViewerFragment.highlightRect(pdfViewerFragment.getHighlightIndex(), true, rect)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag onWindowFocusChanged has focus = $hasFocus"))

        // Losing focus while the app is still in the foreground, such as when a dialog opens, only
        // reaches super. Losing it with the app in the background may clean up and then either log
        // out or finish.
        if (!hasFocus) {

            if (ViewUtils.isAppInForeground(this)) {
                super.onWindowFocusChanged(false)
            } else {
                // This check uses == false, so a null offline flag behaves like true and skips the
                // cleanup. The cleanup runs only for a full viewer opened from the mini viewer
                // with no active video participant. It deletes the temporary decrypted copies and
                // the cached thumbnails of the current annotations.
                if (isDocumentOffline == false && !isVideoParticipantActive && isFullViewerFromMiniViewer) {
                    LocalStorageManager.deleteFileEverywhere(applicationContext)
                    LocalStorageManager.deleteLastPdf(this)
                    val list = pdfViewerFragment.annotations
                    if (list != null) {
                        ViewerUtils.deleteThumbnails(applicationContext, list)
                    }
                }
                // With the "userChoiceAutomaticLogOut" preference true, logout is requested only
                // in online mode, but the login screen is relaunched on the next focus gain in
                // both modes. With the preference false the viewer simply finishes.
                if (!isVideoParticipantActive && !isLoggingOut) {
                    val settings = applicationContext.getSharedPreferences("lbSharedPreferencesFileTag", MODE_PRIVATE)
                    val userChoiceAutomaticLogOut = settings.getBoolean("userChoiceAutomaticLogOut", false)
                    if (userChoiceAutomaticLogOut) {
                        if (LBApplication.getApplication(this)?.isOnlineMode == true) DocumentService.INSTANCE.logout(this)
                        shouldRelaunchLogin = true
                        isLoggingOut = true
                    } else {
                        finish()
                    }
                }
            }
        } else if (shouldRelaunchLogin) {
            // Runs on the first focus gain after an automatic logout: the viewer closes and the
            // login screen opens with its transition.
            finish()
            ViewUtils.startActivityWithAnim(this, LB_Activity_Login::class.java)
            shouldRelaunchLogin = false
        }
    }

    /**
     * Sends the placed signatures to seal the document.
     */
    fun sealDocumentWebService(
        lb_signatures_manager: ArrayList<SignatureFrame>,
        frame_layout_of_scroll_view: FrameLayout
    ) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag sealDocumentWebService"))
        // The request body holds the file id and one entry per placed signature with its sign id,
        // page, left, top and relative width. For example, one signature on page 2 gives a
        // "signatures" array with a single object. A successful response marks documents as
        // updated and returns the body; JSON or I/O errors, or a failed response, return null.
        object : AsyncTask<Void, String, String>() {
            override fun doInBackground(vararg params: Void?): String? {
                val jsonObject = JSONObject()
                val signature_page_array = JSONArray()
                try {
                    jsonObject.put("file_id", meetingFile?.getFileId())
                    for (signature_o in lb_signatures_manager) {
                        val signature_page_object = JSONObject()
                        val lb_signature = signature_o.getSignature()
                        signature_page_object.put("sign_id", lb_signature.signId)
                        signature_page_object.put("page", lb_signature.page)
                        signature_page_object.put("xp", lb_signature.left)
                        signature_page_object.put("yp", lb_signature.top)
                        signature_page_object.put("relative_width", lb_signature.width)
                        signature_page_array.put(signature_page_object)
                    }
                    jsonObject.put("signatures", signature_page_array)
                    val document_sealing_answer = WebServiceClient.getInstance().callApi(
                        WebServiceClient.HttpVerb.Post,
                        "api/app_service/signature_seal_pdf",
                        jsonObject,
                        false,
                        false
                    )
                    if (WebServiceClient.isSuccessful(document_sealing_answer)) {
                        SyncState.setDocumentsUpdated(true)
                        return ViewUtils.responseToBodyString(document_sealing_answer)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // A new loading dialog is created for each seal; the back handler also dismisses
                // this field.
                loadingDialog = CustomProgressDialog(this@LB_Activity_PDF_Viewer)
                val dialog = loadingDialog
                if (dialog != null) {
                    val mess: String = this@LB_Activity_PDF_Viewer.resources.getString(R.string.LOADING)
                    ViewHelper.showMessageDialog(dialog, mess)
                }
            }

            override fun onPostExecute(base64_pdf: String?) {
                loadingDialog?.dismiss()
                // A null body means the seal failed; the error dialog is shown and the placed
                // signatures stay on the page.
                if (base64_pdf == null) {
                    ViewUtils.showUnknownErrorDialog(this@LB_Activity_PDF_Viewer)
                    return
                }

                // Any stored copy of the file is deleted before the signed PDF returned by the
                // server is saved.
                if (LocalStorageManager.fileExistsInFilesDir(this@LB_Activity_PDF_Viewer, meetingFile?.getFileId())) {
                    LocalStorageManager.getStorageManager(this@LB_Activity_PDF_Viewer).deleteDocument(meetingFile?.getFileId())
                }
                meetingFile?.saveSignedPdf(this@LB_Activity_PDF_Viewer, base64_pdf)

                finishSealing(lb_signatures_manager, frame_layout_of_scroll_view)
            }
        }.execute()
    }

    /**
     * Reloads the sealed document and removes the placed signatures from the layout.
     */
    private fun finishSealing(list_signature_o: ArrayList<SignatureFrame>, signature_frame_layout: FrameLayout) {
        // The shared document is replaced and the decrypted cache deleted before the reload, so
        // the fragment opens the signed copy. The seal bar and the signature button are then
        // hidden and every placed signature frame is removed from the layout.
        ViewerFileManager.obtainInstance().clearDocument()
        ViewerFileManager.obtainInstance().setDocument(meetingFile)
        deleteCachedDocument()
        pdfViewerFragment.reloadDocument(meetingFile)
        ViewUtils.setVisibleOrGone(findViewById<View>(ViewIds.terminateSealDocumentBar), false)
        meetingFile?.reset()
        ViewUtils.setVisibleOrGone(findViewById<ImageView>(ViewIds.signatureImageView), false)
        for (signature_o in list_signature_o) {
            signature_frame_layout.removeView(signature_o.getLayout())
        }
    }

    /**
     * Deletes the decrypted copy in the cache directory, named by the viewer file manager, when it
     * exists.
     */
    private fun deleteCachedDocument() {
        val fileName = ViewerFileManager.obtainInstance().getDecryptedFileName()
        val file = File(cacheDir, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    override fun onDone() {
        // Cancelling with interruption makes the task skip onPostExecute and run onCancelled,
        // which dismisses the progress dialog.
        printTask?.cancel(true)
    }

    override fun onStateUpdate(all_visible: Boolean, firstPage: Int, lastPage: Int, atLeastOnePageAnnotated: Boolean) {
        // The all-visible flag is not used; only the page range and the annotated flag reach the
        // renderer.
        renderPagesOfPdfToPrint(firstPage, lastPage, atLeastOnePageAnnotated)
    }

    private fun renderPagesOfPdfToPrint(
        currentPage: Int,
        lastPage: Int,
        atLeastOnePageAnnotated: Boolean
    ) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag renderPagesOfPdfToPrint"))

        val meetingNotes: MeetingNote.Companion = MeetingNote.Companion
        // The notes are converted once on the main thread and shared by onPreExecute and the
        // background loop.
        val notes = meetingNotes.fromRecords(pdfViewerFragment.meetingNotes)

        printTask = object : AsyncTask<Void, Int, PrintPageList>() {
            override fun doInBackground(vararg params: Void?): PrintPageList {

                pdfViewerFragment.cleanPdfSearchMap()

                val imageResponseList = ArrayList<PrintPage>()
                val pdfStructure = pdfViewerFragment.pdfPageManager?.pageSizes
                // Notes are split per page using the page sizes. The resulting map is keyed by
                // 1-based page number, hence the i + 1 lookup below.
                val notesByPage = if (pdfStructure != null) {
                    NotePageLayout.INSTANCE.splitNotesAcrossPages(this@LB_Activity_PDF_Viewer, notes, pdfStructure)
                } else {
                    null
                }

                var progress = 0
                // The range is 1-based and inclusive. For pages 2 to 4, i runs over 1, 2 and 3,
                // and progress reports 1, 2 and 3 out of 3.
                for (i in currentPage - 1 until lastPage) {
                    progress++

                    val annotations_with_page_number: ArrayList<MeetingNote>? =
                        if (notesByPage == null) null else notesByPage[i + 1]

                    val page = pdfViewerFragment.pdfPageManager?.renderer?.openPage(i)

                    val page_width = page?.width ?: -1
                    val page_height = page?.height ?: -1

                    // Each page is rendered 300 px wider than its PDF width, with the height
                    // scaled to keep the page's proportions. A 600 px wide page is drawn 900 px
                    // wide.
                    val target = page_width + 300

                    val screenHeight = ViewHelper.scaleDimension(page_height, page_width, target)

                    // Draws the bitmap of the page to be printed
                    val bitmap: Bitmap? = page?.let {
                        NotePageLayout.INSTANCE.renderPageWithNotes(
                            this@LB_Activity_PDF_Viewer,
                            it,
                            pdfViewerFragment.pdfPageManager?.pageSizes ?: HashMap(),
                            i,
                            if (atLeastOnePageAnnotated) annotations_with_page_number ?: arrayListOf() else arrayListOf(),
                            target,
                            screenHeight
                        )
                    }

                    bitmap?.let { nonNullBitmap ->

                        val bitmapARGB4444 = nonNullBitmap.copy(Bitmap.Config.ARGB_4444, true)

                        // The file name uses the 0-based index, so the second page is saved as
                        // "pdf_bitmap_page1".
                        val name = "pdf_bitmap_page$i"

                        val currentPdfImageResponse = PrintPage(name)

                        // A failed save is only logged; the page is still added to the list handed
                        // to the print adapter.
                        try {
                            LocalStorageManager.getStorageManager(this@LB_Activity_PDF_Viewer)
                                .saveBitmapToFiles("/temp_print_files", name, bitmapARGB4444)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        imageResponseList.add(currentPdfImageResponse)
                        // Progress is published only for pages that produced a bitmap, so the
                        // count can stay below the total.
                        publishProgress(progress, lastPage - currentPage + 1)
                    }
                }
                return PrintPageList(imageResponseList)
            }

            override fun onPostExecute(print_response: PrintPageList) {

                // A cancelled task returns here without printing; onCancelled has already closed
                // the dialog.
                if (isCancelled) {
                    return
                }

                printProgressDialog?.dismiss()

                val copyright = constructCopyrightSentenceForPrintedDocument()
                printDocument(print_response, copyright)
            }

            override fun onProgressUpdate(vararg progress: Int?) {

                val currentProgress = progress[0]
                val total = progress[1]

                if (currentProgress != null && total != null) {
                    printProgressDialog?.updateProgress(currentProgress, total)
                }
            }

            override fun onCancelled() {
                super.onCancelled()

                printProgressDialog?.dismiss()
            }

            override fun onPreExecute() {
                super.onPreExecute()

                printProgressDialog = ProgressDialog(
                    this@LB_Activity_PDF_Viewer, this@LB_Activity_PDF_Viewer)
                printProgressDialog?.show()

                // The temporary print folder is created, or emptied when it exists, before
                // rendering, so no page from an earlier job can reach the adapter.
                val dir = File(filesDir.toString() + "/temp_print_files")

                if (!dir.exists()) {
                    dir.mkdir()
                } else {
                    // If the folder exists, it must be emptied
                    LocalStorageManager.clearTempPrintFiles(this@LB_Activity_PDF_Viewer)
                }

                val annotationViews = pdfViewerFragment.postItViews
                val pdfViewerData = pdfViewerFragment.pdfPageManager
                if (pdfViewerData != null) {
                    // Post-it views are turned into bitmaps here on the main thread, before the
                    // background loop draws them onto the pages.
                    NotePageLayout.INSTANCE.convertPostItsToBitmaps(
                        this@LB_Activity_PDF_Viewer,
                        notes,
                        annotationViews,
                        0,
                        pdfViewerData.cachedTotalHeight
                    )
                }
            }
        }.execute()
    }

    /**
     * Function that prints the rendered pages of the document.
     */
    private fun printDocument(
        print_response: PrintPageList,
        copyright: String
    ) {
        // The print is logged against the file only when a file id exists.
        if (meetingFile?.getFileId() != null) {
            NodeViewLogger.instance.printNodeAsync(this, meetingFile?.getFileId() ?: "")
        }

        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag printDocument"))

        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager

        val jobName = this.getString(R.string.APP_NAME) + " Document"

        // The adapter receives the rendered page list and the watermark text. Passing null
        // attributes lets the system print dialog supply defaults.
        printManager.print(jobName, PdfPrintAdapter(this, print_response, copyright), null)
    }

    /**
     * Computes for each page the ratio between the pdf page size and the thumbnail size.
     */
    fun convertPdfViewerStructureToThumbnailStructure(): HashMap<Int, HashMap<String, Int>>? {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag convertPdfViewerStructureToThumbnailStructure"))
        val pdfHolders = pdfViewerFragment.pdfPageManager
        if (pdfHolders != null) {
            if (pdfHolders.fittedPageSizes != null) {
                if ((pdfHolders.fittedPageSizes?.size ?: -1) > 0) {
                    return pdfHolders.fittedPageSizes
                }
            }
            pdfHolders.fittedPageSizes = HashMap()
            pdfHolders.pageSizes = getPdfStructureHashMap()
            pdfHolders.scaledPageSizes = getPdfThumbnailStructureHashMap()
            if (pdfHolders.pageSizes == null || pdfHolders.scaledPageSizes == null) {
                return pdfHolders.fittedPageSizes
            }
            for ((key, _) in pdfHolders.pageSizes ?: HashMap()) {
                if (pdfHolders.scaledPageSizes?.containsKey(key) != true) {
                    continue
                }
                val pdfWidth = pdfHolders.pageSizes?.get(key)?.get("width")
                val thumbnailWidth = pdfHolders.scaledPageSizes?.get(key)?.get("width")
                val pdfHeight = pdfHolders.pageSizes?.get(key)?.get("height")
                val thumbnailHeight = pdfHolders.scaledPageSizes?.get(key)?.get("height")

                // The ratios use integer division and truncate. A 1200 px page with a 300 px
                // thumbnail gives 4, and a 1000 px page with a 300 px thumbnail gives 3.
                val thumbnailRatioWidth = thumbnailWidth?.let { width -> pdfWidth?.let { it / width } }
                val thumbnailRatioHeight = thumbnailHeight?.let { height -> pdfHeight?.let { it / height } }

                val hashThumbnailPages = HashMap<String, Int>()
                if (thumbnailRatioWidth != null) {
                    hashThumbnailPages["widthRatio"] = thumbnailRatioWidth
                }
                if (thumbnailRatioHeight != null) {
                    hashThumbnailPages["heightRatio"] = thumbnailRatioHeight
                }

                pdfHolders.fittedPageSizes?.put(key, hashThumbnailPages)
            }
        }
        return pdfViewerFragment.pdfPageManager?.fittedPageSizes
    }

    private fun getPdfStructureHashMap(): HashMap<Int, HashMap<String, Int>>? {
        return pdfViewerFragment.pdfPageManager?.pageSizes
    }

    private fun getPdfThumbnailStructureHashMap(): HashMap<Int, HashMap<String, Int>>? {
        return pdfViewerFragment.pdfPageManager?.scaledPageSizes
    }

    /**
     * Constructs the sentence to be displayed on printed documents
     * @return String
     */
    private fun constructCopyrightSentenceForPrintedDocument(): String {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag constructCopyrightSentenceForPrintedDocument"))
        // The date uses the default locale's date format and the year uses four digits. The
        // watermark arguments are, in order, the user's display name, the date, the app version,
        // the year and the group title.
        val df: DateFormat = DateFormat.getDateInstance()
        val df2 = SimpleDateFormat("yyyy")
        val date = df.format(Date())
        val year = df2.format(Date())

        // A missing package entry leaves the version empty instead of failing the print.
        val versionName: String = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }

        return resources.getString(
            R.string.PRINT_WATERMARK,
            LBApplication.getApplication(this)?.userSession?.loggedUser?.getDisplayName(),
            date,
            versionName,
            year,
            LBApplication.getApplication(this)?.groupModel?.title
        )
    }

    private fun showCreateSignatureWindow() {
        LBApplication.getApplication(this)?.addLog(LogEvent("Showing Create signature window"))

        if (!isFinishing) {
            val dialog: CustomDialog = SignatureDialog(this, this)
            // Kept so onDrawingChanged can upload the drawn signature through this dialog.
            createSignatureDialog = dialog
            dialog.show()
        }
    }

    /**
     * Lets the user draw or import a new signature.
     */
    private fun showCreateSignatureDialog() {
        // Offered when the popup menu cannot be shown: index 0 opens the drawing dialog and index
        // 1 opens the gallery picker.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.SIGNATURE_CREATE))
            .setNegativeButton(getString(R.string.CLOSE)) { _, _ -> }
            .setItems(
                arrayOf(getString(R.string.SIGNATURE_DRAW), getString(R.string.SIGNATURE_IMPORT))
            ) { _, which ->
                if (which == 0) {
                    showCreateSignatureWindow()
                } else if (which == 1) {
                    signatureImageLauncher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                }
            }
        val dialog = builder.create()
        dialog.show()
    }

    private fun showSignatureChoiceMenu(context: Context, view: View) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.signature_choice_menu, popupMenu.menu)
        // Each menu choice closes the signature list before opening the drawing dialog or the
        // gallery; the listener always reports the click as handled.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.draw -> {
                    signaturePopup?.dismiss()
                    showCreateSignatureWindow()
                }
                R.id.upload -> {
                    signaturePopup?.dismiss()
                    signatureImageLauncher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                }
            }
            true
        }
        // If the popup menu throws while showing, the list popup is closed and the alert-dialog
        // version is shown instead.
        try {
            popupMenu.show()
        } catch (e: Exception) {
            signaturePopup?.dismiss()
            showCreateSignatureDialog()
        }
    }

    private fun showSignatureTooSmallDialog() {
        // Skipped when the activity is finishing, which would make showing a dialog fail.
        if (!isFinishing) {
            val dialog = CustomDialog(this, "", resources.getString(R.string.OK), "")
            dialog.showMessage(resources.getString(R.string.SIGNATURE_TOO_SMALL))
            dialog.show()
        }
    }

    private fun showNoAnnotationsDialog() {
        if (!isFinishing) {
            val dialog = CustomDialog(
                this,
                resources.getString(R.string.ANNOTATIONS),
                resources.getString(R.string.OK),
                ""
            )
            dialog.showMessage(resources.getString(R.string.NO_NOTE_YET))
            dialog.show()
        }
    }

    private fun showAnnotations() {
        // A null list does nothing, and an empty list shows the no-notes message instead of the
        // list dialog.
        if (pdfViewerFragment.annotations == null) {
            return
        }
        if ((pdfViewerFragment.annotations?.size ?: -1) > 0) {
            showAnnotationsDialog()
        } else {
            showNoAnnotationsDialog()
        }
    }

    private fun showOrHideSyncOrRemoveDocumentOffline() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag showOrHideSyncOrRemoveDocumentOffline"))
        // Only records whether a local copy of the file exists; the focus-loss cleanup reads this
        // value.
        isDocumentOffline = LocalStorageManager.fileExistsInFilesDir(applicationContext, meetingFile?.getFileId())
    }

    /**
     * Shows the print and signature buttons when they are available.
     */
    private fun initSignatureButtons() {
        // The print button shows only for pinned documents, and the signature tools only in online
        // mode for shared documents. Both checks read the shared document rather than meetingFile.
        if (ViewerFileManager.obtainInstance().getDocument()?.isPinned() == true) {
            findViewById<AppCompatImageView>(ViewIds.printImageView)?.visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(ViewIds.printImageView)?.visibility = View.GONE
        }
        val signatureLinearLayout = findViewById<LinearLayout>(R.id.signature_linear_layout)
        if (LBApplication.getApplication(this)?.isOnlineMode == true && ViewerFileManager.obtainInstance().getDocument()?.isShared() == true) {
            signatureLinearLayout.visibility = View.VISIBLE
        } else {
            signatureLinearLayout.visibility = View.GONE
        }
    }

    private fun hideToolBarButtonIfBasicPdfViewer() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag hideToolBarButtonIfBasicPdfViewer"))
        // Runs after initSignatureButtons, so the basic viewer hides print even for a pinned
        // document.
        if (isBasicPdfViewer) {
            ViewUtils.setVisibleOrGone(findViewById<AppCompatImageView>(ViewIds.printImageView), false)
            ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(ViewIds.documentationToolsLinearLayout), false)
        }
    }

    private fun backListenerMethod() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag backListenerMethod"))
        isBackTouched = true
        // Drawing is ended before leaving, so the fragment can close the drawing tools first.
        pdfViewerFragment.terminateDrawing()
        if (isBackTouched) {
            pdfViewerFragment.backPressed()
            isBackTouched = false
        } else {
            ViewUtils.hideKeyboard(this, findViewById<ImageView>(ViewIds.backImageView))
        }

        ViewUtils.dismissDialog(loadingDialog)
        // The fragment gets the mini-viewer, video and thumbnail flags before the activity's own
        // back handling runs.
        pdfViewerFragment.backPressed(isFullViewerFromMiniViewer, isVideoParticipantActive, isThumbnailDisplayed)
        super.onBackPressed()
    }

    private fun paintClicked(color: String) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag paintClicked"))
        // Resets the draw view to pen mode with the pen stroke and the given color. Any caller
        // that wants another mode must change it after this call.
        pdfViewerFragment.getDrawView()?.setErase(false)
        pdfViewerFragment.getDrawView()?.getDraw_paint()?.strokeWidth = penStroke
        pdfViewerFragment.getDrawView()?.set_pen(true)
        pdfViewerFragment.getDrawView()?.set_marker(false)
        pdfViewerFragment.getDrawView()?.setColor(color)
    }

    /**
     * Function that draws with a transparent version of the marker color
     */
    private fun paintClickedForMarker(color: String) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag paintClickedForMarker"))
        // Each of the four pen colors maps to a version with an alpha prefix so the marker stroke
        // is translucent. Any other string leaves the paint color unchanged.
        if (color == "#FF0000FF") {
            paintClicked("#710000ff")
        }
        if (color == "#E82828") {
            paintClicked("#74E82828")
        }
        if (color == "#F3E722") {
            paintClicked("#74F3E722")
        }
        if (color == "#37B815") {
            paintClicked("#7437B815")
        }
    }

    private fun penColorSelectedOnClickListenerMethod(v: View) {
        // Color picking exists only on tablets. Unknown swatch ids return before anything changes.
        if (!ViewUtils.isTabletFragmentActivity(this)) {
            return
        }
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag penColorSelectedOnCLickListenerMethod"))

        val color: String
        val penDrawable: Int
        when (v.id) {
            R.id.pen_blue_color -> {
                color = "#FF0000FF"
                penDrawable = R.drawable.pen_blue
            }
            R.id.pen_green_color -> {
                color = "#37B815"
                penDrawable = R.drawable.pen_green
            }
            R.id.pen_red_color -> {
                color = "#E82828"
                penDrawable = R.drawable.pen_red
            }
            R.id.pen_yellow_color -> {
                color = "#F3E722"
                penDrawable = R.drawable.pen_yellow
            }
            else -> return
        }
        findViewById<LinearLayout>(ViewIds.penLinearLayout).tag = color
        // The color is applied to whichever tool was last selected, so picking red while the
        // marker is active gives a translucent red marker.
        selectDrawingTool(selectedDrawingTool, color)
        penColorPopup?.dismiss()
        findViewById<ImageView>(ViewIds.penColorImageView).setImageResource(penDrawable)
        selectedColor = color
    }

    private fun showSelectPenColorPopUp(context: Context, x: Int, y: Int) {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag showSelectPenColorPopUp"))

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.select_pen_color_layout, null, false)
        val blueColor = view.findViewById<View>(R.id.pen_blue_color) as ImageView
        val greenColor = view.findViewById<View>(R.id.pen_green_color) as ImageView
        val redColor = view.findViewById<View>(R.id.pen_red_color) as ImageView
        (view.findViewById<View>(R.id.pen_yellow_color) as ImageView).setOnClickListener(penColorClickListener)
        redColor.setOnClickListener(penColorClickListener)
        greenColor.setOnClickListener(penColorClickListener)
        blueColor.setOnClickListener(penColorClickListener)

        penColorPopup?.contentView = view
        penColorPopup?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        penColorPopup?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        penColorPopup?.isFocusable = true

        val margin = context.resources.getDimension(R.dimen.pen_select_color_margin)
        val toolbarWidth = context.resources.getDimension(R.dimen.pdf_viewer_toolbar_width)
        val half = 2f
        // The popup is placed right of the icon: x plus the toolbar width, minus half the margin,
        // plus half the swatch size. With x 20, toolbar 80, margin 16 and swatch 40 this is 20 +
        // 80 - 8 + 20 = 112, and y moves up by half the margin. In right-to-left layouts the popup
        // is placed left of the icon instead.
        var positionX = x + (toolbarWidth - margin / half
            + context.resources.getDimension(R.dimen.pen_select_color_dim) / half)
        val positionY = y + -margin / half
        if (ViewUtils.isRtl(this)) {
            positionX = (x - context.resources.getDimension(R.dimen.pdf_viewer_toolbar_width).toInt() / 2
                - resources.getDimension(R.dimen.select_drawing_color_width).toInt()).toFloat()
        }
        penColorPopup?.showAtLocation(view, Gravity.NO_GRAVITY, positionX.toInt(), positionY.toInt())
    }

    /**
     * Shows the popup listing the user's signatures.
     */
    fun showSelectSignaturePopUp(context: Context, clicked_view: View) {
        val location = IntArray(2)
        clicked_view.getLocationOnScreen(location)
        val clickedViewX = location[0]
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag showSelectSignaturePopUp"))

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.signature_select_layout, null, false)
        val noSignaturesTextView = view.findViewById<View>(R.id.no_signatures_text_view) as TextView
        val progressBar = view.findViewById<View>(R.id.signature_progress_bar) as ProgressBar
        val signaturesListView = view.findViewById<View>(R.id.signatures_list_view) as ListView
        // The loader fills the list and toggles the progress bar and the empty-list text; the item
        // listener only places signatures that have a bitmap.
        SignatureLoader.loadSignatures(this, signaturesListView, progressBar, noSignaturesTextView)
        signaturesListView.onItemClickListener = signatureItemClickListener
        val newSignatureImageView = view.findViewById<View>(R.id.new_signature_image_view) as ImageView
        newSignatureImageView.setOnClickListener { showSignatureChoiceMenu(context, newSignatureImageView) }

        signaturePopup?.contentView = view
        signaturePopup?.width = context.resources.getDimension(R.dimen.signature_select_width).toInt()
        signaturePopup?.height = context.resources.getDimension(R.dimen.signature_select_height).toInt()
        signaturePopup?.isFocusable = true

        // The popup sits at the bottom of the screen, shifted right of the button by the toolbar
        // width plus 15 px. In right-to-left layouts it is shifted by the popup width instead.
        // With a 2000 px screen and a 600 px popup, its top is at 1400.
        var positionX = context.resources.getDimension(R.dimen.pdf_viewer_toolbar_width).toInt() + 15
        val positionY = (ViewHelper.getScreenHeight(this)
            - context.resources.getDimension(R.dimen.signature_select_height)).toInt()
        if (ViewUtils.isRtl(this)) {
            positionX = context.resources.getDimension(R.dimen.signature_select_width).toInt()
        }
        signaturePopup?.showAtLocation(view, Gravity.NO_GRAVITY, clickedViewX + positionX, positionY)
    }

    /**
     * Function called to initiate the drawing display.
     */
    private fun drawingOnClickListenerMethod(viewgroup: ViewGroup) {

        // The other toolbar buttons are disabled as soon as drawing starts.
        enableOrDisableThumbnailAndSearchWhileDrawing(true)

        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag drawingOnClickListenerMethod"))

        val draw_content_layout = pdfViewerFragment.getPdfPageDrawBitmaps()
        if (draw_content_layout != null) {
            pdfViewerFragment.generateHighlightView(draw_content_layout)
        }

        this.selectedDrawingTool = viewgroup

        setBackgroundColorOfDrawingTools(viewgroup, false)

        if (findViewById<View>(ViewIds.drawingFrameLayout).visibility == View.GONE) {
            findViewById<View>(ViewIds.drawingFrameLayout).visibility = View.VISIBLE
        }

        val pageImageViews = pdfViewerFragment.getPageImageViews()

        // The drawing bitmap is built only once per document. Later tool clicks reuse the same
        // canvas, so strokes made with one tool stay when another is picked.
        if (!pdfViewerFragment.isDrawingAlreadyFetch()) {
            pdfViewerFragment.setIsDrawingAlreadyFetch(true)

            pdfViewerFragment.getDrawView()?.let { nonNullDrawView ->

                pdfViewerFragment.generateDrawingView(pageImageViews, nonNullDrawView)?.let { nonNullDrawBitmap ->

                    nonNullDrawBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    // The view draws on the bitmap returned by generateDrawingView, through a
                    // canvas wrapped around that same bitmap.
                    nonNullDrawView.setCanvasBitmap(nonNullDrawBitmap)
                    nonNullDrawView.setDrawCanvas(Canvas(nonNullDrawBitmap))
                    nonNullDrawView.invalidate()
                }
            }
        }

        // The draw view is raised first and the drawing toolbar after it, so the toolbar stays
        // above the drawing surface.
        pdfViewerFragment.getDrawView()?.bringToFront()
        findViewById<View>(ViewIds.drawingFrameLayout).bringToFront()

        // The tool and color are applied last, after the draw view exists, because
        // selectDrawingTool works on it.
        selectDrawingTool(viewgroup, selectedColor)
    }

    /**
     * Resets the background of the drawing tools and highlights the selected one.
     */
    fun setBackgroundColorOfDrawingTools(
        view: ViewGroup,
        lb_linear_layout_drawing_tools: Boolean
    ) {

        // Only tablet layouts have the tools bar. Each of its children must be a ViewGroup for the
        // cast, and all of them are cleared before the chosen one is highlighted.
        if (!ViewUtils.isTabletFragmentActivity(this)) {
            return
        }

        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag setBackgroundColorOfDrawingTools"))

        val childCount = findViewById<LinearLayout>(ViewIds.drawingToolsLinearLayout).childCount
        for (i in 0 until childCount) {
            (findViewById<LinearLayout>(ViewIds.drawingToolsLinearLayout).getChildAt(i) as ViewGroup)
                .setBackgroundColor(ViewUtils.getColorSafe(this, android.R.color.transparent))
        }

        // Passing true only clears the highlights, leaving no tool marked.
        if (!lb_linear_layout_drawing_tools) {
            view.setBackgroundColor(ViewUtils.getColorSafe(this, R.color.lbBlueColorWithTransparency))
        }
    }

    /**
     * Function called to select the pen, the marker or the eraser with its color.
     */
    private fun selectDrawingTool(
        selected_view: View?,
        select_color_char_sequence_color_tag: String?
    ) {
        // Only tablets apply tools. A null or unknown view matches no branch and changes nothing.
        if (!ViewUtils.isTabletFragmentActivity(this)) {
            return
        }

        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag selectDrawingTool"))

        var select_color_char_sequence_color_tag_ = select_color_char_sequence_color_tag

        when (selected_view?.id) {

            R.id.eraser_linear_layout -> {
                // The eraser hides the color icon and uses the eraser stroke; the current color is
                // kept for later pen or marker use.
                findViewById<ImageView>(ViewIds.penColorImageView).visibility = View.INVISIBLE
                pdfViewerFragment.getDrawView()?.setErase(true)
                pdfViewerFragment.getDrawView()?.getDraw_paint()?.strokeWidth = eraserStroke
            }
            R.id.pen_linear_layout -> {
                findViewById<ImageView>(ViewIds.penColorImageView).visibility = View.VISIBLE
                pdfViewerFragment.getDrawView()?.setErase(false)
                pdfViewerFragment.getDrawView()?.set_pen(true)
                // With no color chosen yet the pen defaults to red and its icon to the red pen.
                if (select_color_char_sequence_color_tag_ == null) {
                    findViewById<ImageView>(ViewIds.penColorImageView).setImageResource(R.drawable.pen_red)
                    select_color_char_sequence_color_tag_ = "#E82828"
                }
                paintClicked(select_color_char_sequence_color_tag_)
                findViewById<LinearLayout>(ViewIds.eraserLinearLayout).visibility = View.VISIBLE
                pdfViewerFragment.getDrawView()?.set_marker(false)
            }
            R.id.marker_linear_layout -> {
                findViewById<ImageView>(ViewIds.penColorImageView).visibility = View.VISIBLE
                // With no color chosen yet the marker defaults to yellow. paintClickedForMarker
                // must run before the stroke and mode lines below, because paintClicked resets the
                // stroke to the pen width and the mode to pen.
                if (select_color_char_sequence_color_tag_ == null) {
                    findViewById<ImageView>(ViewIds.penColorImageView).setImageResource(R.drawable.pen_yellow)
                    select_color_char_sequence_color_tag_ = "#F3E722"
                }
                val drawView = pdfViewerFragment.getDrawView()
                if (drawView != null) {
                    drawView.setErase(false)
                    paintClickedForMarker(select_color_char_sequence_color_tag_)
                    drawView.getDraw_paint().strokeWidth = markerStroke
                    findViewById<LinearLayout>(ViewIds.eraserLinearLayout).visibility = View.VISIBLE
                    drawView.set_pen(false)
                    drawView.set_marker(true)
                }
            }
        }
    }

    /**
     * Function that shows the print options to the user.
     */
    private fun showPrintOptionsPopup() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag showPrintOptionsPopup"))
        if (isFinishing) {
            return
        }

        // The dialog gets the page count, or -1 when no page manager exists, along with the video
        // flag.
        val nbInfo = pdfViewerFragment.pdfPageManager?.pageSizes?.size ?: -1
        val print_dialog_window = PrintDialog(this, this, nbInfo, isVideoParticipantActive)
        print_dialog_window.show()
    }

    private fun showSummaryOptionsPopup() {
        LBApplication.getApplication(this)?.addLog(LogEvent("$logTag showSummaryOptionsPopup"))
        if (isFinishing) {
            return
        }

        val summary_dialog = CustomDialog(this, "", this.resources.getString(R.string.OK), "")
        // A file without summary text shows an empty message.
        val summary_text = meetingFile?.getSummary() ?: ""
        summary_dialog.showMessage(summary_text)
        summary_dialog.show()
    }

    private fun setToolStrokeWidths() {
        // getDimension returns pixels for the current density, so the strokes scale with the
        // screen.
        penStroke = this.resources.getDimension(R.dimen.pen_tool_stroke)
        markerStroke = this.resources.getDimension(R.dimen.marker_tool_stroke)
        eraserStroke = this.resources.getDimension(R.dimen.eraser_tool_stroke)
    }

    /**
     * Public setter for drawingOverloadBitmapDrawn; this class calls it with true when the user
     * returns from the thumbnails to the page viewer.
     */
    fun updateDrawingOverloadBitmapDrawn(drawingOverloadBitmapDrawn: Boolean) {
        this.drawingOverloadBitmapDrawn = drawingOverloadBitmapDrawn
    }
}
