/*
 * Gathers stateless view helpers for the tab bar, member avatar stacks, note and bookmark list
 * rows, and bitmap scaling. selectTab switches tabs by styling every tab through setTabState,
 * which finds its views and drawables by names built from the tab name. A handwritten-note row
 * shows a bitmap already on its view holder or a cached preview file; if neither exists, it starts
 * a thumbnail task through loadNoteThumbnail. Bitmaps are resized by fitBitmap, which pairs
 * cropRect with fitRect, and by scaleBitmapToWidth, which draws through a scale matrix.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.annotation.ColorInt

import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

import app.adapters.RowViewState
import app.meeting.MyAnnotation
import app.meeting.UserProfile
import app.session.LocalStorageManager
import app.session.ViewerFileManager

import java.util.ArrayList
import java.util.Collections

object ViewHelper {

    /**
     * Sets the text color only when a view is given; null is a no-op.
     */
    fun setTextColorSafe(textView: TextView?, @ColorInt color: Int) {
        if (textView == null) {
            return
        }
        @Suppress("DEPRECATION")
        textView.setTextColor(color)
    }

    fun showMessageDialog(custom_dialog: CustomProgressDialog, message: String) {
        custom_dialog.setMessage(message)
        custom_dialog.show()
    }

    fun recycleBitmap(bitmap: Bitmap?) {
        // Null is ignored; a recycled bitmap must not be drawn again.
        bitmap?.recycle()
    }

    fun whitenSearchPlate(search_view: SearchView) {
        // Looks up the framework's search plate view by resource name at run time; if no view
        // comes back, nothing changes.
        val id = search_view.context.resources.getIdentifier("android:id/search_plate", null, null)
        val v = search_view.findViewById<View>(id)
        v?.setBackgroundColor(Color.WHITE)
    }

    fun setSelectedState(name_tv: TextView?, checked: String?, name_iv: View?) {
        // Nothing changes when either view or the flag is null.
        if (name_tv == null || name_iv == null) return
        if (checked == null) return
        // Only "1" and "0" are acted on. "1" bolds the text and shows the marker view. "0" resets
        // to the default normal typeface and hides the marker while keeping its space. Any other
        // value leaves both views as they are.
        if (checked == "1" || checked == "0") {
            if (checked == "1") {
                name_tv.setTypeface(name_tv.typeface, Typeface.BOLD)
                name_iv.visibility = View.VISIBLE
            }

            if (checked == "0") {
                name_tv.setTypeface(null, Typeface.NORMAL)
                name_iv.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Select tab by its id
     *
     * @param id Int id of the tab image view
     * @param activity Activity holding the tabs
     */
    fun selectTab(id: Int, activity: Activity) {
        // Each branch marks one tab selected and the other four unselected, so one tab looks
        // active after a known id; an unknown id leaves every tab unchanged.
        when (id) {
            R.id.home_tab_image_view -> {
                setTabState("home", true, activity)
                setTabState("meetings", false, activity)
                setTabState("documentation", false, activity)
                setTabState("tools", false, activity)
                setTabState("my_annotations", false, activity)
            }
            R.id.meetings_tab_image_view -> {
                setTabState("home", false, activity)
                setTabState("meetings", true, activity)
                setTabState("documentation", false, activity)
                setTabState("tools", false, activity)
                setTabState("my_annotations", false, activity)
            }
            R.id.documentation_tab_image_view -> {
                setTabState("home", false, activity)
                setTabState("meetings", false, activity)
                setTabState("documentation", true, activity)
                setTabState("tools", false, activity)
                setTabState("my_annotations", false, activity)
            }
            R.id.tools_tab_image_view -> {
                setTabState("home", false, activity)
                setTabState("meetings", false, activity)
                setTabState("documentation", false, activity)
                setTabState("tools", true, activity)
                setTabState("my_annotations", false, activity)
            }
            R.id.my_annotations_tab_image_view -> {
                setTabState("home", false, activity)
                setTabState("meetings", false, activity)
                setTabState("documentation", false, activity)
                setTabState("tools", false, activity)
                setTabState("tools", false, activity)
                setTabState("my_annotations", true, activity)
            }
            else -> {
            }
        }
    }

    private fun compareMembers(x: UserProfile?, y: UserProfile?): Int {
        // The arguments are swapped so that profiles with a picture sort before those without; a
        // null profile counts as having none.
        return java.lang.Boolean.compare(y?.hasPicture() == true, x?.hasPicture() == true)
    }

    fun showMemberStack(
        context: Context, layout: FrameLayout?, memberArrayList: ArrayList<UserProfile>,
        iconSize: Int, container: RelativeLayout?, hideContainerIfEmpty: Boolean
    ) {
        // A null layout stops here; otherwise old icons are cleared first, so repeated calls do
        // not stack views.
        layout ?: return
        layout.removeAllViews()
        // With no members, the container is hidden only when hideContainerIfEmpty is set.
        if (!ViewUtils.isNotEmpty(memberArrayList)) {
            if (hideContainerIfEmpty) {
                ViewUtils.setViewVisibility(container, View.GONE)
            }

            return
        }

        ViewUtils.setViewVisibility(container, View.VISIBLE)
        // Sorting a copy leaves the caller's list untouched; Collections.sort is stable, so
        // members keep their order within each group.
        val members = ArrayList(memberArrayList)
        Collections.sort(members) { x, y -> ViewHelper.compareMembers(x, y) }
        if (members.size > 0) {
            var index = 0
            var position = 0
            var w: View
            var pos = 0
            var usedSpace = 0
            var dotsOffsetX = 0
            while (index <= members.size - 1) {
                val userProfile: UserProfile = members.get(index)
                // Icons overlap, each shifted by two thirds of iconSize; with iconSize 30 the
                // offsets are 0, 20, 40 and 60.
                pos = position * 2 * iconSize / 3
                // At most four members get an icon. A fifth member adds the three-dots view at the
                // next offset and ends the loop, so later members are never shown.
                if (position < 4) {
                    // A picture URL, or no initials, picks the round image view; otherwise the
                    // initials are drawn on a circular background. One of the two branches always
                    // runs.
                    if (userProfile.getPictureUrl().isNotEmpty() || userProfile.getInitials().isEmpty()) {
                        val layoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
                        layoutParams.gravity = Gravity.CENTER_VERTICAL
                        val circularImageView = Circular_Image_View(context)
                        circularImageView.layoutParams = layoutParams
                        circularImageView.translationX = pos.toFloat()
                        circularImageView.setBorderWidth(
                            context.resources.getDimension(R.dimen.circular_image_view_width) / 2
                        )
                        @ColorInt val colorGray = ViewUtils.getColorSafe(context, R.color.border_grey)
                        circularImageView.setBorderColor(colorGray)
                        layout.addView(circularImageView)
                        // usedSpace grows by the full iconSize per icon, not by the overlapped
                        // step, so four icons of 30 give a width of 120 while the last one ends at
                        // 90.
                        usedSpace += iconSize
                        loadMemberImage(context, circularImageView, members[index])
                        w = circularImageView
                    } else if (userProfile.getInitials().isNotEmpty()) {
                        val layoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
                        layoutParams.gravity = Gravity.CENTER_VERTICAL
                        w = TextView(context)
                        w.layoutParams = layoutParams
                        w.translationX = pos.toFloat()
                        w.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        w.gravity = Gravity.CENTER
                        w.setBackgroundResource(R.drawable.circular_initial_member)
                        w.text = userProfile.getInitials()
                        w.setTextColor(context.resources.getColor(R.color.white))
                        layout.addView(w)
                        usedSpace += iconSize
                    }

                    // The layout's width is reset to usedSpace after each icon. Only
                    // RelativeLayout and LinearLayout params are replaced, and the LinearLayout
                    // case also gets a start margin; other params are left alone.
                    if (layout.layoutParams is RelativeLayout.LayoutParams) {
                        layout.layoutParams = RelativeLayout.LayoutParams(usedSpace, RelativeLayout.LayoutParams.MATCH_PARENT)
                    } else {
                        if (layout.layoutParams is LinearLayout.LayoutParams) {
                            val margin = context.resources.getDimension(R.dimen.paddingMemberStack).toInt()
                            val layoutParams = LinearLayout.LayoutParams(usedSpace, RelativeLayout.LayoutParams.MATCH_PARENT)
                            layoutParams.marginStart = margin
                            layout.layoutParams = layoutParams
                        }
                    }

                    ++position
                } else {
                    val dotsView: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.three_dots_member, null, false)
                    val layoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
                    layoutParams.gravity = Gravity.CENTER_VERTICAL
                    // The dots view is not counted in usedSpace; with iconSize 30 it sits at
                    // offset 80 and ends at 110, inside the 120 set for four icons.
                    dotsOffsetX = position * 2 * iconSize / 3
                    dotsView.layoutParams = layoutParams
                    dotsView.translationX = dotsOffsetX.toFloat()
                    layout.addView(dotsView)
                    break
                }

                ++index
            }
        }
    }

    fun setDocumentIcon(imageView: ImageView, fileExt: String?, deleted: Boolean) {
        // Without an extension the generic document icon is shown and the tag is left as it was.
        // Otherwise the resource id from ViewerFileManager is both shown and stored as the view's
        // tag.
        if (fileExt == null)
            imageView.setImageResource(R.drawable.doc)
        else {
            val resId = ViewerFileManager.getIconResource(fileExt, deleted)
            imageView.setImageResource(resId)
            imageView.tag = resId
        }
    }

    /**
     * Set tab state - selected, not selected
     *
     * @param tabName String
     * @param selected Boolean
     */
    @SuppressLint("WrongConstant")
    private fun setTabState(tabName: String, selected: Boolean, activity: Activity) {
        // All resources are found by naming convention. For tab "home" the ids are
        // home_tab_relative_layout, home_tab_image_view and home_tab_text_view, and the drawables
        // are home and home_active.
        val tabRelLayoutName = tabName + "_tab_relative_layout"
        val relLayoutResId = activity.resources.getIdentifier(tabRelLayoutName, "id", activity.packageName)
        val tabImageViewName = tabName + "_tab_image_view"
        val resId = activity.resources.getIdentifier(tabImageViewName, "id", activity.packageName)
        val textViewName = tabName + "_tab_text_view"
        val textResId = activity.resources.getIdentifier(textViewName, "id", activity.packageName)
        val imageResId = activity.resources.getIdentifier(tabName, "drawable", activity.packageName)
        val activeImageResId = activity.resources.getIdentifier("${tabName}_active", "drawable", activity.packageName)

        // The casts throw if any of the three views is absent from the activity, so every tab name
        // passed in needs all three.
        val layout = activity.findViewById<View>(relLayoutResId) as RelativeLayout
        val imageView = activity.findViewById<View>(resId) as ImageView
        val textView = activity.findViewById<View>(textResId) as TextView

        // A selected tab gets the active drawable, the primary tint and bold text; an unselected
        // tab gets the plain drawable, the gray tint and normal text. Each call sets all four
        // properties, so earlier state never lingers.
        if (selected) {
            imageView.setImageResource(activeImageResId)
            imageView.setColorFilter(ViewUtils.getColorSafe(activity, R.color.lbPrimaryColor))
            textView.setTextColor(ViewUtils.getColorSafe(activity, R.color.lbPrimaryColor))
            textView.setTypeface(null, Typeface.BOLD)
        }

        if (!selected) {
            imageView.setImageResource(imageResId)
            imageView.setColorFilter(ViewUtils.getColorSafe(activity, R.color.lbGrayColor))
            textView.setTextColor(ViewUtils.getColorSafe(activity, R.color.lbGrayColor))
            textView.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Destination rect of a source fitted into the bounds, keeping its aspect ratio
     *
     * @param srcWidth int
     * @param srcHeight int
     * @param boundWidth int
     * @param boundHeight int
     *
     * @return Rect
     */
    private fun fitRect(srcWidth: Int, srcHeight: Int, boundWidth: Int, boundHeight: Int): Rect {
        // Compares aspect ratios: a source wider than the bounds fills the bound width, otherwise
        // it fills the bound height. A 400x300 source in 100x100 bounds has ratio 1.33, which
        // exceeds 1, giving Rect(0, 0, 100, 75) anchored at the origin.
        val sourceRatio = srcWidth.toFloat() / srcHeight
        val boundW = boundWidth.toFloat()
        val boundH = boundHeight.toFloat()

        return if (sourceRatio > boundW / boundH) {
            Rect(0, 0, boundWidth, (boundW / sourceRatio).toInt())
        } else {
            Rect(0, 0, (boundH * sourceRatio).toInt(), boundHeight)
        }
    }

    /**
     * Centered crop rect of the source matching the bounds' aspect ratio
     *
     * @param srcWidth int
     * @param srcHeight int
     * @param boundWidth int
     * @param boundHeight int
     *
     * @return Rect
     */
    private fun cropRect(srcWidth: Int, srcHeight: Int, boundWidth: Int, boundHeight: Int): Rect {
        val targetRatio = boundWidth.toFloat() / boundHeight
        val sourceRatio = srcWidth.toFloat() / srcHeight

        var left: Int
        var top: Int
        var right: Int
        var bottom: Int

        // A source wider than the target ratio loses equal strips left and right, otherwise top
        // and bottom. For 400x300 into 100x100 the cropped width is 300, so the rect is (50, 0,
        // 350, 300).
        if (sourceRatio > targetRatio) {
            val croppedWidth = (srcHeight * targetRatio).toInt()
            left = (srcWidth - croppedWidth) / 2
            right = left + croppedWidth
            top = 0
            bottom = srcHeight
        } else {
            val croppedHeight = (srcWidth / targetRatio).toInt()
            top = (srcHeight - croppedHeight) / 2
            bottom = top + croppedHeight
            left = 0
            right = srcWidth
        }

        return Rect(left, top, right, bottom)
    }

    private fun scaleBitmap(bm: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        // Takes height before width and draws onto a new ARGB_4444 bitmap, 16 bits per pixel. The
        // x and y ratios are set separately, so a size off the source's aspect ratio stretches the
        // image.
        val scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444)

        val ratioX = newWidth / bm.width.toFloat()
        val ratioY = newHeight / bm.height.toFloat()

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, 0f, 0f)

        val canvas = Canvas(scaledBitmap)
        val scalePaint = Paint()
        scalePaint.isAntiAlias = true
        scalePaint.isFilterBitmap = true
        scalePaint.isDither = true

        canvas.setMatrix(scaleMatrix)
        canvas.drawBitmap(bm, 0f, 0f, scalePaint)

        return scaledBitmap
    }

    /**
     * Resize bitmap to given width. Height will be calculated automatically, maintain factor scale.
     *
     * @param bm Bitmap
     * @param newWidth int
     *
     * @return Bitmap
     */
    fun scaleBitmapToWidth(bm: Bitmap?, newWidth: Int): Bitmap? {
        if (bm == null) {
            return null
        }

        // For a 400x200 source and newWidth 100 the factor is 0.5, so the height is 50 and both
        // scale ratios in scaleBitmap are 0.25.
        val scaleFactor = bm.height.toDouble() / bm.width
        val newHeight = (newWidth * scaleFactor).toInt()

        var scaledBitmap: Bitmap? = null
        // Any exception from creating or drawing the bitmap is logged and null is returned, as for
        // null input.
        try {
            scaledBitmap = scaleBitmap(bm, newHeight, newWidth)
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }

        return scaledBitmap
    }

    fun fitBitmap(src: Bitmap?, newWidth: Int): Bitmap? {
        if (src == null) {
            return null
        }

        // Revert width-height ratio
        val ratio = src.height.toDouble() / src.width
        val destWidth = newWidth
        // The destination keeps the source's aspect ratio, but its height is truncated to an int
        // below, so the crop and fit rects can differ from the source by a pixel or two.
        val destHeight = (newWidth * ratio).toDouble()

        // Crop bitmap, smaller side will be used for fit conditions and scale factor
        val cropRect = cropRect(src.width, src.height, destWidth, destHeight.toInt())

        // For that same source fitRect gives 198x149, because 149 times 1.335 truncates to 198;
        // the crop is drawn scaled and filtered into that rect.
        val destBound = fitRect(src.width, src.height, destWidth, destHeight.toInt())
        // An empty result, for example from a newWidth of 0, returns null without creating a
        // bitmap.
        if (!destBound.isEmpty && destBound.width() > 0 && destBound.height() > 0) {
            val scaledBitmap = Bitmap.createBitmap(destBound.width(), destBound.height(), Bitmap.Config.ARGB_8888)

            val canvas = Canvas(scaledBitmap)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)

            canvas.drawBitmap(src, cropRect, destBound, paint)
            return scaledBitmap
        }

        return null
    }

    /**
     * Width in pixels as reported by Display.getSize for the window manager's default display;
     * getScreenHeight reads the height the same way.
     */
    fun getScreenWidth(context: Context): Int {
        val window = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = window.defaultDisplay

        val screenSize = Point()
        display.getSize(screenSize)

        return screenSize.x
    }

    fun getScreenHeight(context: Context): Int {
        val window = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = window.defaultDisplay

        val screenSize = Point()
        display.getSize(screenSize)

        return screenSize.y
    }

    /**
     * Scale image resolution of original image
     *
     * @param sourceDimension Int Source dimension
     * @param sourceResolution Int Source resolution
     * @param destResolution Int Destination resolution
     *
     * @return Int Destination dimension
     */
    fun scaleDimension(sourceDimension: Int, sourceResolution: Int, destResolution: Int): Int {
        // Keeps the dimension's share of the resolution: 300 at 1000 becomes 600 at 2000. The
        // result is truncated toward zero.
        val ratio = sourceDimension.toFloat() / sourceResolution
        return (destResolution * ratio).toInt()
    }

    fun getTabContentWidth(context: Context, isLandscape: Boolean): Int {
        var width = getScreenWidth(context)

        // In portrait on a tablet the PDF viewer toolbar width is subtracted; landscape and phones
        // get the full screen width.
        if (!isLandscape) {
            val toolbarWidth = if (ViewUtils.isTabletContext(context)) {
                context.resources.getDimension(R.dimen.pdf_viewer_toolbar_width).toInt()
            } else {
                0
            }

            width -= toolbarWidth
        }

        return width
    }

    private fun loadMemberImage(context: Context, circularImageView: ImageView, userProfile: UserProfile?) {
        // A null profile leaves the view as it is; a profile without an avatar shows the anonymous
        // drawable.
        userProfile ?: return
        val avatar = userProfile.getAvatar() ?: BitmapFactory.decodeResource(context.resources, R.drawable.anonymous)
        circularImageView.setImageBitmap(avatar)
    }

    private fun setViewSize(view: ImageView?, size: Int) {
        if (view == null) return
        // A null view is ignored; otherwise the view's params must be LinearLayout.LayoutParams or
        // the cast throws.
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = size
        layoutParams.height = size
        view.layoutParams = layoutParams
    }

    fun bindHandwrittenNoteRow(context: LB_Activity_Tabs, parent: ListView, lb_row_index_note_info: MyAnnotation, viewHolder: RowViewState) {
        // MATCH_PARENT lets the thumbnail fill its row, unlike the fixed square that bindNoteRow
        // and bindBookmarkRow set.
        setViewSize(viewHolder.thumbnailView, ViewGroup.LayoutParams.MATCH_PARENT)
        val width = context.resources.getDimension(R.dimen.myAnnotationsPreviewWidth).toInt()

        // Online mode counts as off when the application is not an LBApplication. The mode picks
        // the preview file name and is passed, negated, to both storage lookups.
        val isOnline = (context.applicationContext as? LBApplication)?.isOnlineMode == true

        val pictureFileName = lb_row_index_note_info.getPreviewName(isOnline)

        val exists = LocalStorageManager.fileExists(context, !isOnline, "", pictureFileName)

        // There are three cases. A bitmap already on the holder is shown directly. A missing
        // preview file shows the spinner and starts a task that later fills the holder and
        // refreshes the list. An existing file is loaded now, kept on the holder for later binds,
        // and shown.
        if (viewHolder.bitmap != null) {
            ViewUtils.setViewVisibility(viewHolder.progressBar, View.GONE)
            ViewUtils.setViewVisibility(viewHolder.thumbnailView, View.VISIBLE)
            viewHolder.thumbnailView?.setImageBitmap(viewHolder.bitmap)
        } else if (!exists) {
            ViewUtils.setViewVisibility(viewHolder.progressBar, View.VISIBLE)
            ViewUtils.setViewVisibility(viewHolder.thumbnailView, View.GONE)
            loadNoteThumbnail(context, parent, lb_row_index_note_info, width, viewHolder)
        } else {
            viewHolder.bitmap = LocalStorageManager.getStorageManager(context).loadBitmapFrom(!isOnline, "", pictureFileName)
            ViewUtils.setViewVisibility(viewHolder.progressBar, View.GONE)
            ViewUtils.setViewVisibility(viewHolder.thumbnailView, View.VISIBLE)
            viewHolder.thumbnailView?.setImageBitmap(viewHolder.bitmap)
        }

        viewHolder.titleView?.text = context.resources.getString(R.string.HANDWRITTEN_NOTE)
        viewHolder.titleView?.setTextColor(ViewUtils.getColorSafe(context, R.color.kLightTextColor))
    }

    fun loadNoteThumbnail(context: Context, parent: ListView, lb_row_index_note_info: MyAnnotation, width: Int, viewHolder: RowViewState) {
        // Sticky or empty annotations start no task, so a row bound by bindHandwrittenNoteRow
        // keeps its spinner.
        if (MyAnnotation.Factory.isStickyOrEmpty(lb_row_index_note_info)) return

        val app = LBApplication.getApplication(context)
        // Offline, or with no application found, AnnotationThumbnailTask reads the image from
        // local storage. Online, DocumentThumbnailTask fetches it through NoteService, with the
        // image path as its id.
        val task = if (app == null || !app.isOnlineMode) {
            AnnotationThumbnailTask(viewHolder, lb_row_index_note_info, context, width, parent).execute()
        } else {
            DocumentThumbnailTask(lb_row_index_note_info.getImagePath(), context, lb_row_index_note_info, viewHolder, parent).execute()
        }

        // The value that execute returns is stored on the holder through setLoadTask.
        viewHolder.setLoadTask(task)
    }

    fun bindNoteRow(context: Context, iconView: ImageView?, textView: TextView?, lb_row_index_note_info: MyAnnotation, progressBar: ProgressBar?) {
        // The icon gets a fixed square size from the post-it dimension, and the spinner is hidden
        // because note rows load no thumbnail.
        val width = context.resources.getDimension(R.dimen.notes_document_viewer_list_post_it_dim).toInt()
        setViewSize(iconView, width)

        ViewUtils.setViewVisibility(progressBar, View.GONE)

        iconView?.setImageResource(R.drawable.note)
        iconView?.setImageResource(lb_row_index_note_info.getIconResource())

        textView?.setTextColor(ViewUtils.getColorSafe(context, R.color.black))

        ViewUtils.setTextSafe(textView, lb_row_index_note_info.getContent())
    }

    fun bindBookmarkRow(context: Context, iconView: ImageView?, textView: TextView?, lb_row_index_note_info: MyAnnotation, progressBar: ProgressBar?) {
        val width = context.resources.getDimension(R.dimen.notes_document_viewer_list_post_it_dim).toInt()
        setViewSize(iconView, width)

        ViewUtils.setViewVisibility(progressBar, View.GONE)

        iconView?.setImageResource(R.drawable.bookmark_colored)
        textView?.setTextColor(ViewUtils.getColorSafe(context, R.color.black))

        // The row text is the bookmark string formatted with the annotation's page number.
        ViewUtils.setTextSafe(textView, context.getString(R.string.BOOKMARK_OF_PAGE_X, lb_row_index_note_info.getPageNumber()))
    }
}
