/*
 * Shadows PdfRenderer for Robolectric, but unlike the platform class it lets several pages be open
 * at once, and closing the renderer or a page changes nothing.
 */
package stub

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

/**
 * Stand-in for the platform's PdfRenderer, whose native part the JVM that hosts Robolectric lacks:
 * the page count and page sizes are read with pdfbox; rendering leaves the bitmap as it is.
 */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var real: PdfRenderer
    var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        PDDocument.load(FileInputStream(input.fileDescriptor)).use { doc ->
            sizes = doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
        }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        private var size = 0 to 0
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.index = index
            // An index outside the document throws IndexOutOfBoundsException here, where the
            // platform throws IllegalArgumentException.
            size = Shadow.extract<PdfRendererStandIn>(renderer).sizes[index]
        }

        @Implementation
        fun getIndex(): Int = index

        @Implementation
        fun getWidth(): Int = size.first

        @Implementation
        fun getHeight(): Int = size.second

        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

        @Implementation
        fun close() {}
    }
}
