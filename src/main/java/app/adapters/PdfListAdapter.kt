/*
 * Lists rendered PDF page images, one per row, each row sized from a map of per-page width and
 * height. A new row is inflated on every getView call. No row is enabled, so the list treats none
 * of them as selectable or clickable.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.alsavio.LB_Objects.ResolvedImage
import com.alsavio.R

class PdfListAdapter(context: Context, private val bitmaps: ArrayList<ResolvedImage>, private val pdfStructure: HashMap<Int, HashMap<String, Int>>) : ArrayAdapter<ResolvedImage>(context, R.layout.pdf_list_view_layout, bitmaps) {

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = mInflater.inflate(R.layout.pdf_list_view_layout,
                parent, false)

        val imageView = view
                .findViewById<View>(R.id.image_view_of_pdf) as ImageView


        val bitmap = bitmaps[position].image
        imageView.setImageBitmap(bitmap)
        // FIT_XY stretches the bitmap to fill the view, so the row size set below decides the
        // page's on-screen shape.
        imageView.scaleType = ImageView.ScaleType.FIT_XY

        val structureHashMap = pdfStructure[position]
        if (structureHashMap != null) {
            // Both keys must be present; otherwise the row keeps the size its layout gave it.
            if (structureHashMap.containsKey("width") && structureHashMap.containsKey("height")) {
                val lp = view.layoutParams
                lp.width = structureHashMap["width"] ?: 0
                lp.height = structureHashMap["height"] ?: 0


                view.layoutParams = lp

                view.requestLayout()
            }
        }


        return view
    }

}
