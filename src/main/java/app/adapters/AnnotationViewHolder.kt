/*
 * Holds the image, file name and date views of one annotation row, plus the click listener handed
 * in with them, so an adapter can fill the row without looking the views up again.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsavio.R

class AnnotationViewHolder : RecyclerView.ViewHolder {

    var listener: OnItemClickListener? = null
        private set
    var imageView: ImageView? = null
        private set
    var fileNameView: TextView? = null
        private set
    var dateView: TextView? = null
        private set

    /**
     * A holder built with only the row view leaves the listener and all three views null.
     */
    constructor(itemView: View) : super(itemView)

    /**
     * The casts require the row layout to contain these three ids with these view types.
     */
    constructor(itemView: View, mListener: OnItemClickListener) : this(itemView) {
        listener = mListener
        imageView = itemView.findViewById<View>(R.id.annotations_file_image_view) as ImageView
        fileNameView = itemView.findViewById<View>(R.id.annotation_file_name) as TextView
        dateView = itemView.findViewById<View>(R.id.annotation_file_date) as TextView
    }

    companion object {

        interface OnItemClickListener {
            fun onItemClick(view: View, position: Int)
        }
    }
}
