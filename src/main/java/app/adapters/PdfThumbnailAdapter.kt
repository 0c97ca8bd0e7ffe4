/*
 * Shows PDF page thumbnails as a grid built from list rows: each row holds four pages on tablets
 * and two otherwise. getView reuses recycled rows through the private ViewHolder and sizes each
 * cell's frame from the per-page width and height map. It also highlights the selected page and
 * wires each image to onThumbnailClick. The page number shown in a cell is also stored as its
 * image's id, and a click turns that id back into a zero-based page for the hosting viewer
 * activity.
 */
package app.adapters

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Objects.PageImages
import com.alsavio.R

class PdfThumbnailAdapter(context: Context, private val thumbnailRows: ArrayList<PageImages>, private val pdfStructureHashMap: HashMap<Int, HashMap<String, Int>>, private val selectedPage: Int) : ArrayAdapter<PageImages>(context, R.layout.pdf_viewer_thumbnail_row_layout, thumbnailRows) {


    /**
     * One listener is shared by every image; the clicked view's id tells which page it stands for.
     */
    private val onClickListener = View.OnClickListener { v -> onThumbnailClick(v) }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var view: View
        // A new row resolves its views once into a ViewHolder stored as the view's tag. A recycled
        // row reads that holder back, so its views are never looked up again.
        if (convertView == null) {
            val mInflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = mInflater.inflate(R.layout.pdf_viewer_thumbnail_row_layout,
                    parent, false)
            holder = ViewHolder()
            holder.columnOneImage = view
                    .findViewById<View>(R.id.pdf_thumbnail_image_view_column_one) as ImageView
            holder.columnTwoImage = view
                    .findViewById<View>(R.id.pdf_thumbnail_image_view_column_two) as ImageView
            holder.columnOnePageNumber = view
                    .findViewById<View>(R.id.column_one_page_number) as TextView
            holder.columnTwoPageNumber = view
                    .findViewById<View>(R.id.column_two_page_number) as TextView
            holder.columnOneFrame = view
                    .findViewById<View>(R.id.frame_layout_column_one) as FrameLayout
            holder.columnTwoFrame = view
                    .findViewById<View>(R.id.frame_layout_column_two) as FrameLayout
            // On phones the column three and four holder fields stay null, so every later ?. call
            // on them does nothing.
            if (ViewUtils.isTabletContext(context)) {
                holder.columnThreeImage = view
                        .findViewById<View>(R.id.pdf_thumbnail_image_view_column_three) as ImageView
                holder.columnFourImage = view
                        .findViewById<View>(R.id.pdf_thumbnail_image_view_column_four) as ImageView

                holder.columnThreePageNumber = view
                        .findViewById<View>(R.id.column_three_page_number) as TextView
                holder.columnFourPageNumber = view
                        .findViewById<View>(R.id.column_four_page_number) as TextView

                holder.columnThreeFrame = view
                        .findViewById<View>(R.id.frame_layout_column_three) as FrameLayout
                holder.columnFourFrame = view
                        .findViewById<View>(R.id.frame_layout_column_four) as FrameLayout
            }

            view.tag = holder

        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // The row is filled only when the structure map has an entry keyed by this row's position;
        // otherwise a recycled row keeps what it showed before.
        val pdfStructure = pdfStructureHashMap[position]
        // index of the first page shown in this row: four columns on tablets, two otherwise
        val pageCount: Int
        // For example, row 2 covers page indexes 8 to 11 on a tablet, and 4 and 5 on a phone.
        if (ViewUtils.isTabletContext(context)) {
            pageCount = position * 4
        } else {
            pageCount = position * 2
        }


        if (pdfStructure != null) {


            //COLUMN ONE
            if (pdfStructureHashMap.size > pageCount && thumbnailRows[position] != null) {
                // The map's size serves as the page count, so its keys are expected to run from 0
                // to size minus 1. A cell whose page index is below the size gets that page's
                // width and height, or 0 for a missing entry.
                var layoutParams1 = holder.columnOneFrame?.layoutParams
                layoutParams1?.width = (pdfStructureHashMap[pageCount]?.get("width") ?: 0)
                layoutParams1?.height = (pdfStructureHashMap[pageCount]?.get("height") ?: 0)

                holder.columnOneFrame?.layoutParams = layoutParams1

                // selectedPage is compared with the zero-based page index, not with the number
                // shown in the cell.
                if (pageCount == selectedPage) {
                    holder.columnOneFrame?.background = context.getDrawable(R.drawable.border_blue_white_bkgd)
                } else {
                    holder.columnOneFrame?.background = context.getDrawable(R.drawable.border)
                }

                // The shown number is the row's rotation value plus the column offset (0 to 3),
                // and the same number becomes the image's id. For example, rotation 5 gives 5, 6,
                // 7 and 8 across a tablet row.
                val viewId = (thumbnailRows[position].rotation).toString()
                holder.columnOnePageNumber?.setText(viewId)
                holder.columnOneImage?.setImageBitmap(thumbnailRows[position].thumbnail)

                // The holder keeps direct references to the views, so replacing the layout id here
                // does not affect later reuse of this row.
                holder.columnOneImage?.id = (viewId.toInt())

                holder.columnOneImage?.setOnClickListener(onClickListener)
                holder.columnOneImage?.isClickable = true
                // Visibility is reset because a recycled row may have hidden this cell while it
                // showed a shorter final row.
                holder.columnOneImage?.visibility = View.VISIBLE
                holder.columnOneFrame?.visibility = View.VISIBLE
            } else if (pdfStructureHashMap.size > 0 && thumbnailRows[position] != null) {

                // Past the last page the cell is sized like page 0 and made INVISIBLE, so it still
                // takes up space and the short final row lines up with the grid.
                var layoutParams1 = holder.columnOneFrame?.layoutParams
                layoutParams1?.width = (pdfStructureHashMap[0]?.get("width") ?: 0)
                layoutParams1?.height = (pdfStructureHashMap[0]?.get("height") ?: 0)

                holder.columnOneFrame?.layoutParams = layoutParams1
                holder.columnOneFrame?.visibility = View.INVISIBLE
            }


            //COLUMN TWO
            if (pdfStructureHashMap.size > (pageCount + 1) && thumbnailRows[position] != null) {
                var layoutParams2 = holder.columnTwoFrame?.layoutParams
                layoutParams2?.width = (pdfStructureHashMap[pageCount + 1]?.get("width") ?: 0)
                layoutParams2?.height = (pdfStructureHashMap[pageCount + 1]?.get("height") ?: 0)

                holder.columnTwoFrame?.layoutParams = layoutParams2

                if ((pageCount + 1) == selectedPage) {
                    holder.columnTwoFrame?.background = context.getDrawable(R.drawable.border_blue_white_bkgd)
                } else {
                    holder.columnTwoFrame?.background = context.getDrawable(R.drawable.border)
                }

                val viewId = (thumbnailRows[position].rotation + 1).toString()
                holder.columnTwoPageNumber?.setText(viewId)
                // Each column shows a different bitmap field of the row's PageImages: thumbnail,
                // preview, cropped and original for columns one to four.
                holder.columnTwoImage?.setImageBitmap(thumbnailRows[position].preview)

                holder.columnTwoImage?.id = (viewId.toInt())

                holder.columnTwoImage?.setOnClickListener(onClickListener)
                holder.columnTwoImage?.isClickable = true
                holder.columnTwoFrame?.visibility = View.VISIBLE

            } else if (pdfStructureHashMap.size > 0 && thumbnailRows[position] != null) {
                var layoutParams2 = holder.columnTwoFrame?.layoutParams
                layoutParams2?.width = (pdfStructureHashMap[0]?.get("width") ?: 0)
                layoutParams2?.height = (pdfStructureHashMap[0]?.get("height") ?: 0)

                holder.columnTwoFrame?.layoutParams = layoutParams2
                holder.columnTwoFrame?.visibility = View.INVISIBLE

            }

            // Columns three and four follow the same rules at page offsets 2 and 3, and only on
            // tablets.
            if (ViewUtils.isTabletContext(context)) {
                // COLUMN THREE
                if (pdfStructureHashMap.size > (pageCount + 2) && thumbnailRows[position] != null) {
                    var layoutParams3 = holder.columnThreeFrame?.layoutParams
                    layoutParams3?.width = (pdfStructureHashMap[pageCount + 2]?.get("width") ?: 0)
                    layoutParams3?.height = (pdfStructureHashMap[pageCount + 2]?.get("height") ?: 0)

                    holder.columnThreeFrame?.layoutParams = layoutParams3

                    if ((pageCount + 2) == selectedPage) {
                        holder.columnThreeFrame?.background = context.getDrawable(R.drawable.border_blue_white_bkgd)
                    } else {
                        holder.columnThreeFrame?.background = context.getDrawable(R.drawable.border)
                    }

                    val viewId = (thumbnailRows[position].rotation + 2).toString()
                    holder.columnThreePageNumber?.setText(viewId)
                    holder.columnThreeImage?.setImageBitmap(thumbnailRows[position].cropped)


                    holder.columnThreeImage?.id = (viewId.toInt())

                    holder.columnThreeImage?.setOnClickListener(onClickListener)
                    holder.columnThreeImage?.isClickable = true
                    holder.columnThreeFrame?.visibility = View.VISIBLE

                } else if (pdfStructureHashMap.size > 0 && thumbnailRows[position] != null) {
                    var layoutParams3 = holder.columnThreeFrame?.layoutParams
                    layoutParams3?.width = (pdfStructureHashMap[0]?.get("width") ?: 0)
                    layoutParams3?.height = (pdfStructureHashMap[0]?.get("height") ?: 0)

                    holder.columnThreeFrame?.layoutParams = layoutParams3
                    holder.columnThreeFrame?.visibility = View.INVISIBLE
                }


                //COLUMN FOUR

                if (pdfStructureHashMap.size > (pageCount + 3) && thumbnailRows[position] != null) {
                    var layoutParams4 = holder.columnFourFrame?.layoutParams
                    layoutParams4?.width = (pdfStructureHashMap[pageCount + 3]?.get("width") ?: 0)
                    layoutParams4?.height = (pdfStructureHashMap[pageCount + 3]?.get("height") ?: 0)

                    holder.columnFourFrame?.layoutParams = layoutParams4

                    if ((pageCount + 3) == selectedPage) {
                        holder.columnFourFrame?.background = context.getDrawable(R.drawable.border_blue_white_bkgd)
                    } else {
                        holder.columnFourFrame?.background = context.getDrawable(R.drawable.border)
                    }

                    val viewId = (thumbnailRows[position].rotation + 3).toString()
                    holder.columnFourPageNumber?.setText(viewId)
                    holder.columnFourImage?.setImageBitmap(thumbnailRows[position].original)

                    holder.columnFourImage?.id = (viewId.toInt())

                    holder.columnFourImage?.setOnClickListener(onClickListener)
                    holder.columnFourImage?.isClickable = true
                    holder.columnFourFrame?.visibility = View.VISIBLE

                } else if (pdfStructureHashMap.size > 0 && thumbnailRows[position] != null) {
                    var layoutParams4 = holder.columnFourFrame?.layoutParams
                    layoutParams4?.width = (pdfStructureHashMap[0]?.get("width") ?: 0)
                    layoutParams4?.height = (pdfStructureHashMap[0]?.get("height") ?: 0)

                    holder.columnFourFrame?.layoutParams = layoutParams4
                    holder.columnFourFrame?.visibility = View.INVISIBLE
                }

            }

        }

        return view
    }


    /**
     * Navigation happens only for an image view whose drawable holds a bitmap. The adapter's
     * context must be the PDF viewer activity for the cast below to succeed.
     */
    private fun onThumbnailClick(v: View) {

        if (v is ImageView) {
            val bitmap = (v.drawable as BitmapDrawable).bitmap

            if (bitmap != null) {
                // An id of 9 leads to navigateFromThumbnailPdfToPdfPage(8).
                val pageNumber = v.id
                // the image view id holds the 1-based page number; open that page in the viewer

                (context as LB_Activity_PDF_Viewer).navigateFromThumbnailPdfToPdfPage(pageNumber - 1)

            }


        }
    }


    /**
     * Caches one row's views: an image, a page number label and a frame for each of up to four
     * columns. The column three and four fields are filled only on tablets.
     */
    private class ViewHolder {
        var columnOneImage: ImageView? = null
        var columnTwoImage: ImageView? = null
        var columnThreeImage: ImageView? = null
        var columnFourImage: ImageView? = null
        var columnOnePageNumber: TextView? = null
        var columnTwoPageNumber: TextView? = null
        var columnThreePageNumber: TextView? = null
        var columnFourPageNumber: TextView? = null
        var columnOneFrame: FrameLayout? = null
        var columnTwoFrame: FrameLayout? = null
        var columnThreeFrame: FrameLayout? = null
        var columnFourFrame: FrameLayout? = null
    }
}
