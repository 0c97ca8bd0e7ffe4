package com.alsavio.LB_Custom_Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.database.LBSQLiteManager
import app.meeting.FileDocument
import app.meeting.MeetingFile
import app.session.LocalDocumentManager
import app.session.LocalStorageManager
import app.session.OfflineDocumentationStore
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

/**
 * Draws a pie wedge whose sweep is `angle` degrees, starting at 12 o'clock and growing clockwise.
 * At 360 degrees or more the view hides itself and marks the document as fully synced.
 */
class Circle_Fill : View {
    private var angle = 0f
    private var circlePaint: Paint? = null

    var document_has_been_fully_synced = false
    private val primaryColor = ViewUtils.getColorSafe(this.context, R.color.lbPrimaryColor)
    private var application: LBApplication? = null
    private var documentationManager: OfflineDocumentationStore? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            // In the layout editor `application` stays null, so the user tracker lookups in
            // checkDocumentAccess return false.
            application = context.applicationContext as LBApplication
        }
        setupView()
    }

    // Checks whether the document is queued for download in the user tracker
    private fun checkDocumentAccess(documentId: String, isDocumentation: Boolean): Boolean {
        val application = this.application ?: return false
        val userTracker = application.userTracker ?: return false
        return userTracker.isQueued(documentId)
    }

    private fun getDocumentationManager(): OfflineDocumentationStore {
        if (documentationManager == null) {
            documentationManager =
                context?.applicationContext?.let { OfflineDocumentationStore(it) }
        }
        // The store is created on first use and reused after that.
        return documentationManager!!
    }

    private fun isDocumentAccessible(documentId: String): Boolean {
        val app = LBApplication.getApplication(this.context)
        return app?.userTracker?.isQueued(documentId) ?: false
    }


    private fun setAngle(angle: Float) {
        this.angle = angle
        // if angle reaches 360, i.e, percentage is 100%
        if (angle >= 360) {
            ViewUtils.setViewVisibility(this, View.INVISIBLE)
            document_has_been_fully_synced = true
        }
        invalidate()
    }

    fun resetProgress(group_id: String) {
        val metadata = tag
        if (metadata !is FileDocument) {
            return
        }
        val docGroupId = metadata.localPath
        // This is a no-op unless the tag is a FileDocument whose group matches `group_id`,
        // ignoring case.
        if (ViewUtils.equalsIgnoreCase(group_id, docGroupId)) {
            ViewUtils.setVisibleOrGone(this, true)
            setPercentage(0)
        }
    }


    /**
     * Determines the display state of the FillCircle button.
     * @param context The context.
     * @param document The MeetingFile to check.
     * @param lb_sqLite_manager The LB_SQLite_Manager instance.
     * @param groupIdForDocumentation The group ID for documentation.
     * @param meetingIdForMeeting The meeting ID for meetings.
     * @return The FillState describing how the button should be displayed.
     */
    fun getDisplayState(
        context: Context,
        document: MeetingFile,
        lb_sqLite_manager: LBSQLiteManager,
        groupIdForDocumentation: String,
        meetingIdForMeeting: String
    ): FillState {
        val appContext = context.applicationContext
        val documentId = document.fileId

        // Never show views for watermarked documents: they are not kept offline
        if (LocalDocumentManager.obtain(context).hasWatermark(documentId)) {
            // This check runs first, so a watermarked document stays invisible even when it is synced.
            return FillState.Invisible
        }

        val isDocumentation = !ViewUtils.isNullOrEmpty(groupIdForDocumentation)
        val doHaveMeetingId = !ViewUtils.isNullOrEmpty(meetingIdForMeeting)

        // Check if document is queued for download (user tracker check)
        if (appContext is LBApplication && documentId != null && isDocumentAccessible(documentId)) {
            return FillState.Circle
        }

        // Gather state information
        val isNetworkConnected = ViewUtils.isNetworkConnected(context)
        val isInLocalStorage =
            LocalDocumentManager.obtain(context).hasDocument(context, documentId)
        val isPermitted =
            if (documentId == null) null else checkDocumentAccess(documentId, isDocumentation)
        val lastSyncState = if (isDocumentation) {
            // This is null when there is no group model or nid, and then the view shows the circle
            // if online.
            application?.groupModel?.nid?.let { getDocumentationManager().getLastSyncValue(it) }
        } else null

        // Documentation logic
        if (isDocumentation) {
            // Any stored last-sync String hides the view. When offline the view is also hidden.
            return if (lastSyncState is String ||
                !isNetworkConnected
            ) FillState.Invisible
            else FillState.Circle
        }

        // Meeting document logic
        if (isInLocalStorage && isPermitted == false && isNetworkConnected) {
            return FillState.Dashed
        }

        return FillState.Invisible
    }

    fun applyDashedBackground() {
        setBackground(ViewUtils.getDrawableCompat(this.context, R.drawable.dashed_background));
    }

    fun setupView() {
        // Paint used to draw the progress arc
        circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = primaryColor
        }
        background = this.context?.getDrawable(R.drawable.download_progress_circle_border)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The arc fills the clip bounds, so a non-square view gives an oval.
        val rectF = RectF(canvas.clipBounds)
        // Canvas angles run clockwise from 3 o'clock, so 270 starts at the top. useCenter=true
        // closes the arc into a wedge.
        circlePaint?.let { canvas.drawArc(rectF, 270f, angle, true, it) }
    }


    /**
     * Enum representing the display state of the FillCircle.
     */
    enum class FillState {
        Invisible, Dashed, Circle
    }

    /**
     * Sets the progress percentage of the progress view
     * @param percentage This takes in values between 0 - 100
     */
    fun setPercentage(percentage: Int) {
        // Convert given percentage to between 0, 360 degree
        val angleFromPercentage = percentage * 360 / 100
        setAngle(angleFromPercentage.toFloat())
    }

}
