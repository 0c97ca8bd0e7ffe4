/*
 * Shows a list of signature images, each row with a delete control, reusing row views through a
 * ViewHolder stored in the row's tag. A shared click listener reads the row position from the
 * delete layout's tag and opens a ConfirmDialog, passing the adapter itself as the SizeCallback.
 * onSizeChanged then hands the signature id, position and backing list to
 * SignatureLoader.deleteSignature. Rows whose image has no bitmap yet ask SignatureLoader to load
 * it, with the row's progress bar.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.alsavio.R

import app.callbacks.SizeCallback
import app.dialogs.ConfirmDialog
import app.belvenor.SignatureLoader
import app.meeting.SignatureImage
import app.util.ViewUtils

class SignatureListAdapter(context: Context, private val signatures: ArrayList<SignatureImage>):
    ArrayAdapter<SignatureImage>(context, R.layout.signature_list_view_row_layout, signatures),
    SizeCallback {

    /**
     * One listener instance serves every row; it works only because getView writes the current
     * position into the delete layout's tag before attaching it.
     */
    private val rowClickListener = View.OnClickListener { v: View -> onDeleteClicked(v) }

    private fun onDeleteClicked(v: View) {
        // A recycled row has its tag rewritten on each bind, so this position matches the row's
        // current content.
        val position = v.tag as Int
        val signatureImage = signatures[position]
        // The `!!` throws if the signature has no id.
        showDeleteDialog(context, signatureImage.signId!!, position,
            context.resources.getString(R.string.SIGNATURE_DELETE),
            context.resources.getString(R.string.CONFIRM_DELETE),
            context.resources.getString(R.string.CANCEL))
    }

    private fun showDeleteDialog(context: Context, signId: Int, position: Int, title: String,
                                 message: String, no: String) {
        // Nothing is shown when the hosting activity is finishing; non-activity contexts always
        // continue.
        if (context is Activity && context.isFinishing) {
            return
        }
        val deleteTitle = context.resources.getString(R.string.DELETE)
        // The passed title goes last, while the DELETE string is used as the dialog's second
        // argument.
        val confirmDialog = ConfirmDialog(context, deleteTitle, message, no, this, signId, position, title)
        // Show the dialog
        confirmDialog.show()
    }

    /**
     * The backing list and position are passed so the loader can act on the adapter's own data.
     */
    override fun onSizeChanged(signId: Int, position: Int) {
        // Delete the signature at the given position
        SignatureLoader.deleteSignature(signId, context, this, position, signatures)
    }

    /**
     * ViewHolder for the views of a signature row.
     */
    class ViewHolder {
        var deleteLayout: LinearLayout? = null
        var signatureImage: ImageView? = null
        var progressBar: ProgressBar? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The view holder and view to be displayed for the row
        val holder: ViewHolder
        val rowView: View
        // Inflation and view lookups happen only for new rows; recycled rows reuse the cached
        // holder.
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(R.layout.signature_list_view_row_layout, parent, false)
            // Create the holder for the row
            holder = ViewHolder()
            holder.signatureImage = rowView.findViewById(R.id.signature_image_view)
            holder.deleteLayout = rowView.findViewById(R.id.delete_linear_layout)
            holder.progressBar = rowView.findViewById(R.id.signature_progress_bar)
            // Add the holder to the row
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }
        // Get the picture object which has the information for the row to be displayed
        val signatureImage = signatures[position]
        // Set the tags to keep reference to the objects obtained
        holder.deleteLayout!!.tag = position
        holder.signatureImage!!.tag = signatureImage
        holder.signatureImage!!.setImageBitmap(signatureImage.bitmap)
        holder.deleteLayout!!.setOnClickListener(rowClickListener)
        // Already loaded rows hide the progress bar, since a recycled row may still show it from
        // an earlier load.
        if (!signatureImage.hasBitmap()) SignatureLoader
            .loadSignatureImage(this, signatureImage, holder.progressBar)
        else ViewUtils.setVisibleOrGone(holder.progressBar, false)
        return rowView
    }
}
