package app.core.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.util.ViewUtils
import com.alsavio.R

/**
 * Draws an initials avatar: the initials in white, centred on a disc of the primary colour, the
 * picture used for users who have no profile photo.
 */
class AvatarRenderer(context: Context) {

    private val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ViewUtils.getColorSafe(context, R.color.lbPrimaryColor)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ViewUtils.getColorSafe(context, R.color.white)
        textAlign = Paint.Align.CENTER
    }

    /**
     * Returns a square bitmap of sizePx pixels. At most two initials are drawn, upper-cased; the
     * text height is 40 % of the size.
     */
    fun render(initials: String, sizePx: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val half = sizePx / 2f
        canvas.drawCircle(half, half, half, discPaint)

        val text = initials.trim().take(2).uppercase()
        if (text.isNotEmpty()) {
            textPaint.textSize = sizePx * 0.4f
            // The baseline is moved down by half the glyph box so the text is centred vertically.
            val baseline = half - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(text, half, baseline, textPaint)
        }
        return bitmap
    }
}
