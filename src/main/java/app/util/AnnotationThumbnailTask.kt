/*
 * Produces a thumbnail for one annotation row from a locally stored image and hands it to the
 * row's view holder. onPreExecute cancels the task when the holder already has a bitmap.
 * doInBackground loads the image, rescales it to the list-row height and caches it. onPostExecute
 * stores the result on the holder and has the list's adapter redraw.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.widget.ListView

import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.R

import app.adapters.AnnotationsAdapter
import app.adapters.MyAnnotationsAdapter
import app.adapters.RowViewState
import app.meeting.MyAnnotation
import app.session.LocalStorageManager

class AnnotationThumbnailTask(private val viewHolder: RowViewState, private val annotation: MyAnnotation, private val taskContext: Context, private val targetWidth: Int, private val listView: ListView): ContextTask(taskContext) {

    override fun doInBackground(vararg params: Any?): Bitmap? {
        super.doInBackground(*params)

        // The file name of the image path is the storage key; a null path becomes an empty string.
        val nid = ViewUtils.fileNameFromPath(annotation.getImagePath() ?: "")
        var bitmap = LocalStorageManager.getStorageManager(taskContext).loadScaledBitmap(nid, targetWidth)

        // A missing image cancels the task and returns null, which onPostExecute ignores.
        if(bitmap == null) {
            cancel(true)
            return null
        }

        bitmap = LB_Activity_Tabs.scaleToHeight(bitmap, taskContext.resources.getDimension(R.dimen.index_note_list_view_height).toInt())

        LocalStorageManager.getStorageManager(taskContext).saveBitmapToCache("", annotation.getPreviewName(true), bitmap)

        return bitmap
    }

    override fun onPostExecute(obj: Any?) {
        if (obj == null) {
            return
        }

        if (obj !is Bitmap) {
            return
        }

        val bitmap = obj as Bitmap
        viewHolder.bitmap = bitmap

        // Any adapter that is not an AnnotationsAdapter is cast as a MyAnnotationsAdapter.
        val isAnnotationsAdapter = listView.adapter is AnnotationsAdapter
        if (isAnnotationsAdapter) {
            (listView.adapter as AnnotationsAdapter).notifyDataSetChanged()
        } else {
            (listView.adapter as MyAnnotationsAdapter).notifyDataSetChanged()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()

        if (viewHolder.bitmap != null) {
            cancel(true)
            return
        }
    }
}
