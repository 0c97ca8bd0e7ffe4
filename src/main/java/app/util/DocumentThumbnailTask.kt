/*
 * Produces a thumbnail for one annotation row from an image fetched through NoteService and hands
 * it to the row's view holder. doInBackground shrinks and caches the image, or falls back to the
 * alert drawable when none comes back. onPostExecute stores the bitmap on the holder and has the
 * list's adapter redraw.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ListView

import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.R

import app.adapters.AnnotationsAdapter
import app.adapters.MyAnnotationsAdapter
import app.adapters.RowViewState
import app.belvenor.NoteService
import app.meeting.MyAnnotation
import app.session.LocalStorageManager

class DocumentThumbnailTask(private val nid: String, private val taskContext: Context, private val annotation: MyAnnotation, private val viewHolder: RowViewState, private val listView: ListView) : ContextTask(taskContext) {

    override fun doInBackground(vararg params: Any?): Bitmap? {
        super.doInBackground(*params)

        var bitmap: Bitmap? = null
        try {
            bitmap = NoteService.INSTANCE.getAnnotationBitmap(nid, false)

            if (bitmap == null) {
                // The fallback icon is returned as is and is not cached.
                return BitmapFactory.decodeResource(taskContext.resources, R.drawable.alert)
            }

            // The image goes to a quarter of its width at the same aspect ratio, then is scaled to
            // the row-height dimension, then is fitted so its final width equals that same
            // dimension.
            bitmap = ViewHelper.fitBitmap(bitmap, bitmap.width / 4)
            bitmap = LB_Activity_Tabs.scaleToHeight(bitmap, taskContext.resources.getDimension(R.dimen.index_note_list_view_height).toInt())
            bitmap = ViewHelper.fitBitmap(bitmap, taskContext.resources.getDimension(R.dimen.index_note_list_view_height).toInt())

            LocalStorageManager.getStorageManager(taskContext).saveBitmapToCache("", annotation.getPreviewName(true), bitmap)
        } catch (e: Exception) {
            // On an exception the last value assigned to bitmap is returned, and it may be
            // unscaled.
            e.printStackTrace()
        }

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

        val isAnnotationsAdapter = listView.adapter is AnnotationsAdapter
        if (isAnnotationsAdapter) {
            (listView.adapter as AnnotationsAdapter).notifyDataSetChanged()
        } else {
            (listView.adapter as MyAnnotationsAdapter).notifyDataSetChanged()
        }
    }
}
