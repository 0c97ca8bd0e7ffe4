package com.alsavio.LB_Custom_Views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import app.util.ViewUtils

/**
 * Master/detail panel of the tab fragments. The first child is the list, the second the detail
 * panel.
 *
 * On phones both children fill the width and the detail panel slides in from the right over the
 * list: "open" means the detail panel covers the list, "closed" means it is pushed off to the
 * right and the list shows. The user can drag the open panel back to the right to close it.
 * On tablets the list keeps its own width on the left, the detail panel takes the rest, and
 * nothing slides.
 */
class CustomSlidingPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Told about every position change of the detail panel and when it comes to rest.
     */
    interface PanelSlideListener {
        /** slideOffset goes from 0 (closed, list visible) to 1 (open, detail covers the list). */
        fun onPanelSlide(panel: View, slideOffset: Float)
        fun onPanelOpened(panel: View)
        fun onPanelClosed(panel: View)
    }

    private val sideBySide = ViewUtils.isTabletContext(context)
    private var slideListener: PanelSlideListener? = null
    private var slideOffset = 0f
    private var panelOpen = false
    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, DragCallback())

    fun setPanelSlideListener(listener: PanelSlideListener?) {
        slideListener = listener
    }

    /**
     * Slides the detail panel over the list.
     */
    fun openPanel() {
        slideTo(1f)
    }

    /**
     * Slides the detail panel away so the list shows.
     */
    fun closePanel() {
        slideTo(0f)
    }

    /**
     * Collapses the list side after a row was chosen, i.e. shows the detail panel.
     */
    fun collapse() {
        openPanel()
    }

    private fun slideTo(offset: Float) {
        val panel = detailPanel()
        if (sideBySide || panel == null) {
            // Nothing moves; the state and the listeners still follow the request.
            slideOffset = offset
            dispatchRest(panel, offset >= 1f)
            return
        }
        if (width == 0) {
            // Not laid out yet: onLayout places the panel at this offset.
            slideOffset = offset
            dispatchRest(panel, offset >= 1f)
            return
        }
        if (dragHelper.smoothSlideViewTo(panel, leftForOffset(offset), panel.top)) {
            ViewCompat.postInvalidateOnAnimation(this)
        } else {
            onPanelMoved(panel, panel.left)
            dispatchRest(panel, offset >= 1f)
        }
    }

    private fun detailPanel(): View? = if (childCount > 1) getChildAt(1) else null

    private fun leftForOffset(offset: Float): Int =
        paddingLeft + ((1f - offset) * (width - paddingLeft - paddingRight)).toInt()

    private fun onPanelMoved(panel: View, left: Int) {
        val range = (width - paddingLeft - paddingRight).toFloat()
        slideOffset = if (range <= 0) 0f else 1f - (left - paddingLeft) / range
        slideListener?.onPanelSlide(panel, slideOffset)
    }

    private fun dispatchRest(panel: View?, open: Boolean) {
        panelOpen = open
        val target = panel ?: this
        if (open) slideListener?.onPanelOpened(target) else slideListener?.onPanelClosed(target)
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val innerWidth = width - paddingLeft - paddingRight
        val innerHeight = height - paddingTop - paddingBottom
        val heightSpec = MeasureSpec.makeMeasureSpec(innerHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)

        var listWidth = innerWidth
        val list = if (childCount > 0) getChildAt(0) else null
        if (list != null && list.visibility != View.GONE) {
            if (sideBySide) {
                // The list keeps its own width; without one it takes a third.
                listWidth = if (list.layoutParams.width > 0) minOf(list.layoutParams.width, innerWidth) else innerWidth / 3
            }
            list.measure(MeasureSpec.makeMeasureSpec(listWidth.coerceAtLeast(0), MeasureSpec.EXACTLY), heightSpec)
        }
        val detail = detailPanel()
        if (detail != null && detail.visibility != View.GONE) {
            val detailWidth = if (sideBySide && list != null) innerWidth - listWidth else innerWidth
            detail.measure(MeasureSpec.makeMeasureSpec(detailWidth.coerceAtLeast(0), MeasureSpec.EXACTLY), heightSpec)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val list = if (childCount > 0) getChildAt(0) else null
        list?.layout(paddingLeft, paddingTop, paddingLeft + list.measuredWidth, paddingTop + list.measuredHeight)
        val detail = detailPanel() ?: return
        val left = if (sideBySide) {
            paddingLeft + (list?.measuredWidth ?: 0)
        } else {
            leftForOffset(slideOffset)
        }
        detail.layout(left, paddingTop, left + detail.measuredWidth, paddingTop + detail.measuredHeight)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (sideBySide || !panelOpen) {
            dragHelper.cancel()
            return false
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (sideBySide || !panelOpen) return super.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        return true
    }

    private inner class DragCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            child === detailPanel() && !sideBySide

        override fun getViewHorizontalDragRange(child: View): Int = width - paddingLeft - paddingRight

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
            left.coerceIn(paddingLeft, width - paddingRight)

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = child.top

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            onPanelMoved(changedView, left)
            invalidate()
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // A fling to the right, or a release past half way, closes the panel.
            val close = xvel > 0 || (xvel == 0f && slideOffset < 0.5f)
            dragHelper.settleCapturedViewAt(leftForOffset(if (close) 0f else 1f), releasedChild.top)
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state == ViewDragHelper.STATE_IDLE) {
                val panel = detailPanel() ?: return
                dispatchRest(panel, slideOffset >= 0.5f)
            }
        }
    }
}
