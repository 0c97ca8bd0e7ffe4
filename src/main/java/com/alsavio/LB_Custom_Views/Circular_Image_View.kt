package com.alsavio.LB_Custom_Views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Round avatar image: the drawable is cropped to the largest centred circle (centre-crop) and a
 * ring of borderWidth pixels in borderColor is drawn on its edge. Used for member pictures, the
 * profile picture and the tab-bar avatar.
 */
class Circular_Image_View @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var borderWidth = 0f
    private var borderColor = Color.TRANSPARENT

    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val shaderMatrix = Matrix()

    /**
     * The shader is rebuilt only when the drawable, the view size or the image circle changes.
     */
    private var shaderBitmap: Bitmap? = null
    private var shaderWidth = 0
    private var shaderHeight = 0
    private var shaderRadius = 0f
    private var shaderCenterX = 0f
    private var shaderCenterY = 0f

    fun setBorderWidth(width: Float) {
        borderWidth = width
        invalidate()
    }

    fun setBorderColor(color: Int) {
        borderColor = color
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        shaderBitmap = null
        invalidate()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        shaderBitmap = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0) return

        val centerX = paddingLeft + contentWidth / 2f
        val centerY = paddingTop + contentHeight / 2f
        val outerRadius = minOf(contentWidth, contentHeight) / 2f
        // The picture fills the circle inside the ring.
        val imageRadius = outerRadius - borderWidth

        val bitmap = drawableBitmap()
        if (bitmap != null && imageRadius > 0) {
            if (bitmap !== shaderBitmap || shaderWidth != width || shaderHeight != height ||
                shaderRadius != imageRadius || shaderCenterX != centerX || shaderCenterY != centerY
            ) {
                updateShader(bitmap, centerX, centerY, imageRadius)
            }
            canvas.drawCircle(centerX, centerY, imageRadius, imagePaint)
        }

        if (borderWidth > 0) {
            borderPaint.color = borderColor
            borderPaint.strokeWidth = borderWidth
            canvas.drawCircle(centerX, centerY, outerRadius - borderWidth / 2f, borderPaint)
        }
    }

    private fun updateShader(bitmap: Bitmap, centerX: Float, centerY: Float, radius: Float) {
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Centre-crop: the shorter side of the bitmap spans the diameter.
        val diameter = radius * 2
        val scale = diameter / minOf(bitmap.width, bitmap.height).toFloat()
        shaderMatrix.reset()
        shaderMatrix.setScale(scale, scale)
        shaderMatrix.postTranslate(
            centerX - bitmap.width * scale / 2f,
            centerY - bitmap.height * scale / 2f
        )
        shader.setLocalMatrix(shaderMatrix)
        imagePaint.shader = shader
        shaderBitmap = bitmap
        shaderWidth = width
        shaderHeight = height
        shaderRadius = radius
        shaderCenterX = centerX
        shaderCenterY = centerY
    }

    /**
     * Bitmap drawables are used as they are; any other drawable is rendered once at its intrinsic
     * size, or at the view size when it has none (a colour, for instance).
     */
    private fun drawableBitmap(): Bitmap? {
        val drawable = drawable ?: return null
        if (drawable is BitmapDrawable) return drawable.bitmap
        shaderBitmap?.let { return it }
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else width
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else height
        if (w <= 0 || h <= 0) return null
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bitmap
    }
}
