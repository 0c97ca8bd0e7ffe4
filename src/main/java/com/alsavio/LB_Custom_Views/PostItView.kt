/*
 * A draggable post-it note view: it inflates `note_layout`, sends its button taps and drags to a
 * `TouchCallback`, and switches its controls between text-edit mode and normal mode. `setData` is
 * the main entry point. It stores the ids, the callback and the network flag, fills in the date
 * and text, places the view, attaches every listener, and then decides share, delete and overall
 * visibility. Position lives in `translationX` and `postItYPosition`, and the locked copies are
 * read back through the safe getters. Share visibility is decided either by a forced flag or by
 * online mode plus the group's disabled features.
 */
package com.alsavio.LB_Custom_Views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

import app.callbacks.TouchCallback
import app.util.DateUtils
import app.util.ViewUtils

/**
 * A post-it note view, inflated from `note_layout`.
 */
@SuppressLint("ViewConstructor")
@Suppress("DEPRECATION", "NAME_SHADOWING")
class PostItView(context: Context) : LinearLayout(context) {

    private var postItContainer: LinearLayout? = null
    private var postItSharedByLayout: LinearLayout? = null
    private var sharedByTextView: TextView? = null
    /**
     * Public so callers can read the note text, and assigned only in initViews from the inflated
     * layout.
     */
    var post_it_text_edit_text: EditText? = null
    private var tickImageView: ImageView? = null
    var post_it_progress_bar: ProgressBar? = null
        private set
    private var postItInteractions: TouchCallback? = null
    var mini_post_it_image_view: ImageView? = null
    var share_post_it_image_view: ImageView? = null
        private set
    /**
     * Holds the networkAvailable value from setData, and updateControlVisibility reuses it when
     * the controls come back; null means the group's disabled features decide instead.
     */
    private var shareVisibilityFlag: Boolean? = false

    private var dateTextView: TextView? = null
    private var remainingCharactersTextView: TextView? = null
    private var closePostItLayout: LinearLayout? = null
    private var placePostItImageView: ImageView? = null
    private var deleteImageView: ImageView? = null
    private var upperPostItLayout: LinearLayout? = null
    private var bottomPostItLayout: RelativeLayout? = null
    private var editTextScrollView: NestedScrollView? = null
    /**
     * Remote note id, where null, "" and "0" all mean the note has no remote id (see isNidValid).
     */
    var nid: String? = null
    /**
     * Set to true only by setUIWithSharer and never cleared; it picks the pink bitmap in
     * noteBitmap.
     */
    private var sharedFlag = false

    /** The DataBase note id (differs from [nid], the remote note id). */
    var local_note_id: String? = null

    /** Y position of the post-it: top margin on API 24+, translation otherwise. */
    var postItYPosition: Int = 0
        set(value) {
            field = value
            // A top margin is used only on API 24+ when the params are LinearLayout params, and
            // reassigning layoutParams requests a new layout; otherwise, for example value 120,
            // the view gets translationY 120f.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && layoutParams is LinearLayout.LayoutParams) {
                val linearLayoutParams = layoutParams as LinearLayout.LayoutParams
                linearLayoutParams.topMargin = value
                layoutParams = linearLayoutParams
            } else {
                translationY = value.toFloat()
            }
        }
    /**
     * A value of 0 or null counts as "not locked", so safeTranslationY falls back to
     * postItYPosition.
     */
    var postItYPositionLocked: Int? = 0

    /**
     * A value of 0 or null counts as "not locked", so safeTranslationX falls back to the live
     * translationX.
     */
    var xTranslationLocked: Float? = 0f

    /** The locked X translation, or the current one when it is null or 0. */
    val safeTranslationX: Float
        get() = xTranslationLocked.takeUnless { it == null || it == 0f } ?: translationX

    /** The locked Y position, or [postItYPosition] when it is null or 0. */
    val safeTranslationY: Int
        get() = postItYPositionLocked.takeUnless { it == null || it == 0 } ?: postItYPosition

    // Does not consume touches on the text field.
    private val touchListener = View.OnTouchListener { _, _ -> false }

    /**
     * Shows the tick only while the text has visible content, so a blank note cannot be confirmed
     * with the tick.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable?) {
            // The trim drops every char up to and including space, so text like "\n  " counts as
            // empty and hides the tick.
            if (editable != null && editable.toString().trim { it <= ' ' }.isNotEmpty()) {
                tickImageView?.visibility = VISIBLE
            } else if (editable != null && editable.toString().trim { it <= ' ' }.isEmpty()) {
                if (tickImageView != null) {
                    tickImageView!!.visibility = GONE
                }
            }
        }
    }

    /**
     * Forwards the remote id to onKey, or "" when nid is null.
     */
    private val shareClickListener = View.OnClickListener {
        postItInteractions?.onKey(nid.orEmpty())
    }
    /**
     * Swaps the footer back from the character counter to the date before reporting the
     * confirmation through onTouchUp.
     */
    private val tickClickListener = View.OnClickListener {
        updateCharacterCount(false, 0)
        if (postItInteractions != null) {
            postItInteractions!!.onTouchUp(this@PostItView)
        }
    }
    /**
     * A delete tap is reported as onTouchCancel with this view.
     */
    private val deleteClickListener = View.OnClickListener {
        if (postItInteractions != null) {
            postItInteractions!!.onTouchCancel(this@PostItView)
        }
    }

    /**
     * A close tap is reported as onTouchDown with this view.
     */
    private val closeClickListener = View.OnClickListener {
        if (postItInteractions != null) {
            postItInteractions!!.onTouchDown(this@PostItView)
        }
    }

    /**
     * Every touch event on the move handle goes to onTouchMove, and returning true consumes it so
     * the handle keeps receiving the rest of the drag.
     */
    private val placeTouchListener = View.OnTouchListener { _, event ->
        if (postItInteractions != null) {
            postItInteractions!!.onTouchMove(this@PostItView, event)
        }
        true
    }

    init {
        initViews()
    }

    private fun initViews() {
        // Inflation attaches the layout to this view, and every findViewById below depends on it.
        View.inflate(context, R.layout.note_layout, this)

        // Default size comes from dimens, and setScale later divides these values.
        val linearLayoutParams = LinearLayout.LayoutParams(
            resources.getDimension(R.dimen.post_it_width_dim_margin).toInt(),
            resources.getDimension(R.dimen.post_it_height_dim_margin).toInt()
        )

        layoutParams = linearLayoutParams

        // Lets this container take focus before its children, so the EditText does not grab focus
        // by default.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS)
        setFocusable(true)
        setFocusableInTouchMode(true)

        postItSharedByLayout = findViewById(R.id.postItSharedByLayout)
        sharedByTextView = findViewById(R.id.sharedByTextView)
        postItContainer = findViewById(R.id.postItContainer)
        post_it_text_edit_text = findViewById(R.id.edit_text_post_it)
        post_it_progress_bar = findViewById(R.id.post_it_progress_bar)
        tickImageView = findViewById(R.id.tick)
        share_post_it_image_view = findViewById(R.id.post_it_share)
        deleteImageView = findViewById(R.id.post_it_delete)
        dateTextView = findViewById(R.id.post_it_date_text_view)
        remainingCharactersTextView = findViewById(R.id.postItRemainingCharactersTextView)
        closePostItLayout = findViewById(R.id.close_post_it_linear_layout)
        placePostItImageView = findViewById(R.id.place_post_it_image_view)
        upperPostItLayout = findViewById(R.id.upper_post_it_layout)
        bottomPostItLayout = findViewById(R.id.bottom_post_it_layout)
        editTextScrollView = findViewById(R.id.edit_text_scroll_view)

        // Move image - tablet only
        ViewUtils.setVisibleOrGone(placePostItImageView, ViewUtils.isTabletContext(context))
    }

    // region UI - View Items

    /**
     * Updates the share button.
     *
     * - if a Boolean is passed: the button is shown only when it is true and the app is in online mode
     * - if null is passed: in online mode, the button is hidden when the group's disabled features
     * contain "share_notes_feature" and shown otherwise
     *
     * @param visible
     */
    private fun updateShareVisibility(visible: Boolean?) {
        // A non-null value forces the result: for example, true while offline still gives GONE.
        if (visible != null) {
            // We force the visibility of the feature
            val isShown = visible && LBApplication.getApplication(context)?.isOnlineMode == true
            share_post_it_image_view?.visibility = if (isShown) VISIBLE else GONE
        } else {
            // The visibility depends on the disabled features feeded by the group model
            if (share_post_it_image_view == null) return
            // While offline, this branch leaves the current visibility unchanged.
            val app = LBApplication.getApplication(context)
            if (app != null && app.isOnlineMode) {
                // A missing group model or feature list also leaves the visibility unchanged.
                val disabledFeatures = app.groupModel?.disabledFeatureNames ?: return
                share_post_it_image_view?.visibility =
                    if (disabledFeatures.contains("share_notes_feature")) GONE else VISIBLE
            }
        }
    }

    /**
     * Edit mode hides the tick, delete, move and share controls. Leaving edit mode shows tick and
     * delete again, shows move only on tablets, and re-evaluates share through
     * shareVisibilityFlag.
     */
    private fun updateControlVisibility(isTextEditModeEnabled: Boolean) {
        val isVisible = !isTextEditModeEnabled
        ViewUtils.setVisibleOrGone(tickImageView, isVisible)
        ViewUtils.setVisibleOrGone(deleteImageView, isVisible)
        ViewUtils.setVisibleOrGone(placePostItImageView, isVisible && ViewUtils.isTabletContext(context))
        if (isVisible) updateShareVisibility(shareVisibilityFlag) else ViewUtils.setVisibleOrGone(share_post_it_image_view, isVisible)
    }

    /**
     * The second argument is the remaining character count, not a View visibility: 5 selects
     * CHARACTERS_LEFT with "5", while 1 or 0 selects CHARACTER_LEFT.
     */
    private fun updateCharacterCount(isTextEditModeEnabled: Boolean, visibility: Int) {
        ViewUtils.setVisibleOrGone(remainingCharactersTextView, isTextEditModeEnabled)
        ViewUtils.setVisibleOrGone(dateTextView, !isTextEditModeEnabled)
        if (isTextEditModeEnabled) {
            remainingCharactersTextView?.text = if (visibility > 1)
                resources.getString(R.string.CHARACTERS_LEFT, visibility.toString())
            else
                resources.getString(R.string.CHARACTER_LEFT, visibility.toString())
        }
    }

    // endregion

    // region Operations

    /*
     * When enabled, disables the text field, hides the upper and bottom bars and the controls
     */
    @JvmName("setTextEditModeEnabled")
    fun setTextEditModeEnabled(enabled: Boolean) {
        // Only enabling has an effect, and false returns at once, so this method never restores
        // the text field or the bars.
        if (!enabled) return
        ViewUtils.setViewEnabledOnly(post_it_text_edit_text, false)
        ViewUtils.setVisibleOrGone(upperPostItLayout, false)
        ViewUtils.setVisibleOrGone(bottomPostItLayout, false)
        updateControlVisibility(true)
    }

    /**
     * Updates the controls and the close button for the given mode.
     *
     * @param isTextEditModeEnabled
     */
    @JvmName("setLayoutMode")
    fun setLayoutMode(isTextEditModeEnabled: Boolean) {
        // The close button appears only outside text-edit mode, the opposite of the counter-driven
        // edit state.
        updateControlVisibility(isTextEditModeEnabled)
        ViewUtils.setVisibleOrGone(closePostItLayout, !isTextEditModeEnabled)
    }

    /**
     * Shows or hides the progress bar
     *
     * @param isVisible
     */
    @JvmName("setProgress")
    fun setProgress(isVisible: Boolean) {
        ViewUtils.setVisibleOrGone(post_it_progress_bar, isVisible)
    }

    /**
     * Shows the delete button
     */
    @JvmName("showDeleteButton")
    fun showDeleteButton() {
        ViewUtils.setVisibleOrGone(deleteImageView, true)
    }

    /**
     * An image of a post-it (i.e. Bitmap), pink when shared, yellow otherwise
     */
    val noteBitmap: Bitmap
        get() = if (sharedFlag) {
            // Each read decodes a new Bitmap from resources, and nothing caches it.
            BitmapFactory.decodeResource(resources, R.drawable.note_pink, null)
        } else {
            BitmapFactory.decodeResource(resources, R.drawable.note_yellow, null)
        }

    /**
     * Divides the width and height of the layout params by the scale
     *
     * @param scale
     */
    @JvmName("setScale")
    fun setScale(scale: Float) {
        (layoutParams as? LinearLayout.LayoutParams)?.let { linearLayoutParams ->
            linearLayoutParams.width = (linearLayoutParams.width / scale).toInt()
            // The division compounds on the current params: width 300 at scale 1.5 becomes 200,
            // and a second call makes it 133 because toInt truncates.
            linearLayoutParams.height = (linearLayoutParams.height / scale).toInt()
            layoutParams = linearLayoutParams
        }
    }

    /**
     * False for null, "" or "0", matching the values setData treats as a new note.
     */
    val isNidValid: Boolean
        get() = !ViewUtils.isNullOrEmpty(nid) && nid != "0"

    /**
     * Nulls make safeTranslationX and safeTranslationY fall back to the live position.
     */
    fun resetPreviousPositions() {
        xTranslationLocked = null
        postItYPositionLocked = null
    }

    /**
     * Sets different view informations about the sharing with another user
     *
     * @param sharedWith Name of the other person
     */
    fun setUIWithSharer(sharedWith: String?) {
        // A null name leaves the note unchanged, and nothing here switches a shared note back to
        // plain.
        if (sharedWith == null) return
        sharedFlag = true
        sharedByTextView?.text = context.getString(R.string.SHARED_BY_X, sharedWith)
        postItContainer?.background = context.getDrawable(R.drawable.note_border_pink)
        postItSharedByLayout?.visibility = VISIBLE
    }

    /**
     * Binds a post it with datas
     */
    @JvmName("setData")
    fun setData(
        nid: String, localNoteId: String?, noteDate: String, title: String,
        autoFocus: Boolean, mPostItXPosition: Int, mPostItYPosition: Int,
        showDeleteButton: Boolean, shouldBeVisible: Boolean, sharedUser: String?,
        scale: Float, autoSendPreviousPostIt: Boolean, postItInteractions: TouchCallback,
        networkAvailable: Boolean?
    ) {
        // This local copy is normalized to "0" below and used only for the sharedUser comparison,
        // while this.nid keeps the value as passed.
        @Suppress("NAME_SHADOWING")
        var nid = nid
        this.nid = nid
        this.local_note_id = localNoteId
        this.postItInteractions = postItInteractions
        // Kept so that updateControlVisibility can re-apply the same share rule later.
        shareVisibilityFlag = networkAvailable

        // A numeric string is treated as a Unix time and formatted, and any other text is shown as
        // given.
        if (ViewUtils.isLong(noteDate)) {
            val dateText = DateUtils.formatUnixDateTimeShort(context, noteDate.toLong())
            dateTextView?.text = dateText
        } else dateTextView?.text = noteDate

        post_it_text_edit_text?.setText(title)
        post_it_text_edit_text?.setOnTouchListener(touchListener)
        // addTextChangedListener adds to the listener list, so each setData call registers the
        // same watcher again.
        post_it_text_edit_text?.addTextChangedListener(textWatcher)
        if (autoFocus) {
            post_it_text_edit_text?.requestFocus()
        }

        // Post-it position
        translationX = mPostItXPosition.toFloat()
        // Goes through the postItYPosition setter, which chooses between top margin and
        // translationY.
        postItYPosition = mPostItYPosition

        // Listeners
        tickImageView?.setOnClickListener(tickClickListener)
        deleteImageView?.setOnClickListener(deleteClickListener)
        closePostItLayout?.setOnClickListener(closeClickListener)
        // While offline, the share button is hidden and gets no click listener.
        if (LBApplication.getApplication(context)?.isOnlineMode == true) {
            share_post_it_image_view?.setOnClickListener(shareClickListener)
        } else {
            share_post_it_image_view?.visibility = GONE
        }

        placePostItImageView?.setOnTouchListener(placeTouchListener)

        // An empty or "0" id is a note without a remote id, and share visibility is not evaluated
        // for it.
        if (nid == "" || nid == "0") {
            nid = "0"
        } else {
            // Show share button
            updateShareVisibility(networkAvailable)
        }

        // Hide delete and share buttons
        if (!showDeleteButton) {
            // This override comes after updateShareVisibility, so it hides share even when that
            // call showed it.
            deleteImageView?.visibility = GONE
            share_post_it_image_view?.visibility = GONE
        }

        // Divides the dimension-based size set in initViews by scale.
        setScale(scale)

        if (!shouldBeVisible) {
            // INVISIBLE keeps the note's layout space while hiding it.
            visibility = INVISIBLE
        }

        // Shown when sharedUser is set and matches the note id
        if (!ViewUtils.isNullOrEmpty(sharedUser) && ViewUtils.equalsIgnoreCase(nid, sharedUser)) {
            // This overrides the INVISIBLE above. Because the comparison uses the normalized local
            // nid, an empty id compares as "0".
            visibility = VISIBLE
        }

        // True puts the note into text-edit mode, and false leaves the current state untouched.
        setTextEditModeEnabled(autoSendPreviousPostIt)
    }
    // endregion
}
