package app.pdf.viewer

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.alsavio.LB_Custom_Views.PostItView
import com.alsavio.LB_Objects.CountryContacts.ImageResolution
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.PageItem
import app.belvenor.DocumentService
import app.belvenor.NoteService
import app.belvenor.WebServiceClient
import app.meeting.Note2
import app.session.NotesManager
import app.session.StorageHelper
import app.util.AppUtils
import app.util.MeetingJsonParser
import app.util.NotePageLayout
import app.util.ViewHelper
import okhttp3.Response
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// Nested tasks for PDF page rendering and note operations.

class PdfViewerFragment : Fragment() {

    fun keepSessionAlive() {
        // This scope belongs to no lifecycle, so the check is not cancelled with the fragment.
        CoroutineScope(Dispatchers.IO).launch {
            DocumentService.checkConnection(requireContext())
        }
    }

    class NoteSendTask (val notes: ArrayList<Note2>?, val fragment: PdfViewerFragment) : AsyncTask<Void, Int, Boolean?>() {

        override fun doInBackground(vararg params: Void?): Boolean? {
            // A null list is handled as an empty one.
            for (note in notes?: ArrayList()){

                val prepared = fragment.activity?.let {
                    NotePageLayout.prepareNoteForLocalSave(it, fragment.getDocumentInfo()?.getPageSizes(), note)
                }
                // Notes that fail preparation are skipped, and so is every note when the activity
                // is gone.
                if (prepared != true)  //invalid note
                    continue

                val newNote = Note2(note)
                val fileNid = newNote.getFileNid()

                // The literal string "null" is treated like a missing id. Only notes with an
                // attached file are sent.
                if (fileNid != null &&
                    fileNid != "" &&
                    fileNid != "null"
                ) {
                    //this note has an attached file
                    //read the file data from storage and send it with the note
                    val encodedData = fragment.activity?.let {
                        StorageHelper.getFileStore(it).readDecryptedText(fileNid)
                    }
                    val noteJson = fragment.activity?.let {
                        NotesManager.buildNotePayload(
                            it,
                            newNote,
                            encodedData,
                            newNote.getNid(),
                            fragment.getDocumentCallback()?.getFileId().toString(),
                            LBApplication.getApplication(fragment.requireContext())?.groupModel?.getNid()?: ""
                        )
                    }
                    // The original note's nid is used, with an empty string when it has none and
                    // an empty JSON object when no payload was built.
                    val response = NoteService.updateAnnotation(note.getNid()?: "", noteJson ?: JSONObject(), false)

                    // The request has already been sent at this point. Without a repository, only
                    // the handling of its response is skipped.
                    val repo = fragment.getNoteRepository() ?: continue
                    NotesManager.handleSaveResponse(fragment.activity, note.getNid()?: "", response, null, note, repo)
                }
            }


            // The result is true whatever happened to the individual notes.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
        }
    }

    class AnimationEndListener (val animate: Boolean, val fragment: PdfViewerFragment) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // The layout is refreshed only when the listener was built with animate set.
            if (animate) {
                fragment.refreshLayout()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    class LoadNoteImageTask(val jsonObject: JSONObject?, val fragment: PdfViewerFragment, val imageView: ImageView, val note: Note2) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String? {
            try {
                // An IOException or an unsuccessful response both give null, which shows the
                // generic error.
                val response = NoteService.createAnnotation(jsonObject ?: JSONObject(), false)
                if (WebServiceClient.isSuccessful(response)) {
                    return response?.let{AppUtils.instance.responseToBodyString(it)}
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return null
        }

        override fun onPostExecute(responseText: String?) {
            // The response is dropped if the fragment is no longer ready, because its views may be
            // gone.
            if (!AppUtils.instance.isFragmentReady(fragment)) return
            AppUtils.instance.hideKeyboard(fragment.context, fragment.listView)
            if (responseText != null) {
                val finalNote = fragment.getNoteRepository()?.let {
                    NotesManager.decodeNoteImage(responseText, note, it)
                }
                fragment.setTextForView(imageView, finalNote)
            } else {
                fragment.activity?.let { AppUtils.instance.showGenericError(it)}
            }
        }
    }

    class SavePostItTask(val postItView: PostItView?,  val jsonObject: JSONObject?,
                         val fragment: PdfViewerFragment, val note: Note2) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String? {
            try {
                val response = NoteService.createAnnotation(jsonObject ?: JSONObject(), false)
                if (WebServiceClient.isSuccessful(response)) {
                    return response?.let{AppUtils.instance.responseToBodyString(it)}
                }
            } catch (e: Exception) {
                // Any exception is reported with this tag and ends as the generic error.
                AppUtils.instance.reportErrorWithTag(fragment.activity, e, "Class: PDFViewerFragment, Func: savePostItRemoteNewThread")
                return null
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            postItView?.post_it_progress_bar?.visibility = View.VISIBLE
        }

        override fun onPostExecute(responseText: String?) {
            if (!AppUtils.instance.isFragmentReady(fragment)) return
            if (responseText == null) {
                fragment.activity?.let {AppUtils.instance.showGenericError( it)}
            } else postItView?.let{
                postItView?.post_it_progress_bar?.visibility = View.GONE
                val newNid = MeetingJsonParser.parseSaveNoteId(responseText)
                val shareable = MeetingJsonParser.getBoolean(JSONObject(responseText), "share_note")
                val changedTime = MeetingJsonParser.parseChanged(responseText)
                // The changed time is applied only when it parses as an integer.
                if (changedTime != null && AppUtils.instance.isInteger(changedTime)) {
                    note.setChangedTime(changedTime)
                }
                // The server's nid, sync state and share flag are stored on the note before its
                // view is rebuilt.
                note.setNid(newNid)
                note.setSyncState("1")
                note.setShareableFlag(shareable)
                fragment.setupNoteView(postItView, note, "1")
                fragment.setNoteNid(postItView, newNid)
                fragment.refreshImageView(postItView.share_post_it_image_view)
            }
        }
    }

    class RenderPageTask (val pageNumber: Int, val fragment: PdfViewerFragment, val resolution: ImageResolution,
                          val pageSizes: HashMap<Int, HashMap<String, Int>>?, val pageList: ArrayList<PageItem>)
        : AsyncTask<Void, Int, Boolean?>() {

        //this method must only be called from a non-UI thread
        override fun doInBackground(vararg params: Void?): Boolean? {
            // A negative or unloaded page yields false, while a task cancelled at this point
            // yields null.
            if (pageNumber < 0) return false
            if (!fragment.isPageLoaded(pageNumber)) return false
            if (isCancelled) return null

            var newPageItem = PageItem(resolution)
            var image = newPageItem.getImage()
            val imageExistsLoResFound = (newPageItem.getImage() != null && newPageItem.getResolution() == ImageResolution.LowRes)
            // Rendering happens only when there is no image, or when only a low-resolution image
            // exists and high resolution is requested.
            if (image == null || (imageExistsLoResFound && resolution == ImageResolution.HighRes)) {
                val imageWidth = pageSizes?.get(pageNumber)?.get("width")
                val imageHeight = pageSizes?.get(pageNumber)?.get("height")
                // the page scale is read but not applied to the bitmap size
                fragment.pageScale

                // The divisor is 1.0 only when lastSyncTime exceeds 1000 and the screen is
                // narrower than 2500 px; a missing activity counts as width 0 and so also gives
                // 1.0. Otherwise it is 1.5, so a 1200 x 1800 page renders at 800 x 1200.
                val percentage = if (fragment.lastSyncTime > 1000L ) {
                    val screenWidth: Int = fragment.activity?.let { ViewHelper.instance.getScreenWidth(it) } ?: 0
                    if (screenWidth < 2500) {
                        1.0
                    }
                    else {
                        1.5
                    }
                } else {
                    1.5
                }
                // A page with no stored width or height gets a dimension of 0.
                var newWidth = if (imageWidth == null) 0 else (imageWidth / percentage).toInt()
                var newHeight = if (imageHeight == null) 0 else (imageHeight / percentage).toInt()
                // Low resolution ignores the divisor above and uses integer division by 6, so 1200
                // x 1800 becomes 200 x 300.
                if (resolution == ImageResolution.LowRes) {
                    newWidth = if (imageWidth == null) 0 else imageWidth / 6
                    newHeight = if (imageHeight == null) 0 else imageHeight / 6
                }
                //make sure another thread hasn't come in and set ready to false
                if (!fragment.isPageLoaded(pageNumber)) return false
                if (isCancelled) return false
                val page = fragment.getDocumentInfo()?.openPage(pageNumber)
                if (page == null) return false
                try {
                    // ARGB_4444 takes 2 bytes per pixel, so an 800 x 1200 page needs about 1.9 MB.
                    image = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444)
                    page.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    page.close()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    page.close()
                    fragment.clearPageBitmaps()
                }
            }


            if (image == null) return false
            try {
                //  can throw out of memory
                val mutableBitmap = image.copy(image.config, true)
                // also check that the underlying list still holds this page
                if (pageList.size > pageNumber && !fragment.isNotePlaced(pageList, resolution, pageNumber)) {
                    newPageItem.setResolution(resolution)
                    newPageItem.setImage(mutableBitmap)
                    pageList[pageNumber] = newPageItem
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                fragment.clearPageBitmaps()
            }
            // True is returned even when the copy ran out of memory or the page was not stored.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            if (!AppUtils.instance.isFragmentReady(fragment)) return
            // Either condition removes the cached page so the note is drawn again on the new
            // bitmap.
            if (fragment.shouldDrawNote(resolution, pageNumber))
                fragment.pageCache?.remove(pageNumber) //need to re-render note to this one
            if (fragment.isNoteVisible(resolution, pageNumber))
                fragment.pageCache?.remove(pageNumber) //need to re-render note to this one
            fragment.notesAdapter?.notifyDataSetChanged()
        }
    }

    class SaveNoteTask (val bar: ProgressBar?, val note: Note2, val jsonObject: JSONObject?, val fragment: PdfViewerFragment) : AsyncTask<Void, Void, Response>() {

        override fun doInBackground(vararg params: Void?): Response? {
            return NoteService.updateAnnotation(note.getNid()?: "", jsonObject ?: JSONObject(), false)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            bar?.visibility = View.VISIBLE
        }

        override fun onPostExecute(result: Response) {
            if (!AppUtils.instance.isFragmentReady(fragment)) return
            val repo = fragment.getNoteRepository()
            if (repo != null) {
                NotesManager.handleSaveResponse(fragment.activity, note.getNid() ?: "", result, bar, note, repo)
            }
        }
    }

}
