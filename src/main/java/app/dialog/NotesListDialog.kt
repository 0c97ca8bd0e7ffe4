/*
 * Lists the user's annotations from the hosting PDF viewer in a dialog and opens a chosen one. The
 * list is read from the viewer fragment only when the host is an LB_Activity_PDF_Viewer; under any
 * other host the list and title stay unfilled. Tapping a row closes the dialog and hands that note
 * to the viewer. removeAnnotation deletes a note from the viewer's list, reads the list again and
 * rebuilds the adapter.
 */
package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.adapters.AnnotationListAdapter
import app.meeting.Note2
import app.meeting.MeetingNote
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Custom_Views.List_View_With_Max_Height
import com.alsavio.R

class NotesListDialog : DialogFragment()
{
    /**
     * Comes from the viewer fragment, so removals go through that fragment's list.
     */
    private var annotations: ArrayList<Note2>? = null
    private var titleText: TextView? = null
    private var annotationsList: List_View_With_Max_Height? = null
    /**
     * Kept from onCreateView; the later casts to LB_Activity_PDF_Viewer depend on it.
     */
    private var activity: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        activity = getActivity()
        val view = inflater.inflate(R.layout.document_viewer_notes_list_dialog_layout, container, false)

        titleText = view.findViewById<TextView>(R.id.title_text_view)
        annotationsList = view.findViewById<List_View_With_Max_Height>(R.id.annotations_list_view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        if (activity is LB_Activity_PDF_Viewer)
        {
            val viewerFragment = (activity as LB_Activity_PDF_Viewer).pdfViewerFragment
            annotations = viewerFragment.annotations
            // The !! assumes the viewer fragment returns a non-null list.
            showAnnotations(annotations!!)
        }
    }

    private fun showAnnotations(annotations: ArrayList<Note2>)
    {
        // The count is added to the heading, for example three annotations give the heading
        // followed by " (3)".
        titleText!!.text = resources.getString(R.string.ALL_MY_ANNOTATIONS) + " (" + annotations.size + ")"

        // Each call builds a fresh adapter, so removeAnnotation can refresh the list by calling
        // this again.
        val adapter = AnnotationListAdapter(activity!!, this, annotations)
        annotationsList!!.adapter = adapter
        annotationsList!!.setOnItemClickListener(itemClickListener)
    }

    private val itemClickListener = object : AdapterView.OnItemClickListener
    {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long)
        {

            // Assumes every adapter item is a MeetingNote.
            val ann = parent.adapter.getItem(position) as MeetingNote
            if (activity is LB_Activity_PDF_Viewer)
            {
                // The dialog is dismissed first, then the viewer is told to show the picked note.
                dismiss()
                val pdfViewerFragment = (activity as LB_Activity_PDF_Viewer).pdfViewerFragment
                pdfViewerFragment.setMiniViewerState(ann)
            }
        }
    }

    /**
     * Removes the first note whose nid matches nid or whose sentinelValue matches localNid,
     * ignoring case, so "A1" matches a note with nid "a1".
     */
    fun removeAnnotation(nid: String, localNid: String)
    {
        // Nothing happens before the list has been loaded in onViewCreated.
        if (annotations == null) return

        for (note in annotations!!)
        {
            if (ViewUtils.equalsIgnoreCase(note.nid, nid) || ViewUtils.equalsIgnoreCase(note.sentinelValue, localNid))
            {
                val viewerFragment = (activity as LB_Activity_PDF_Viewer).pdfViewerFragment
                val notes = viewerFragment.annotations
                notes?.remove(note)
                // Stops at the first match, so only one note is removed and the loop does not keep
                // iterating after the list changes.
                break
            }
        }

        val viewerFragment = (activity as LB_Activity_PDF_Viewer).pdfViewerFragment
        // Read again from the fragment so the shown list matches the fragment's list after
        // removal.
        annotations = viewerFragment.annotations

        showAnnotations(annotations!!)
    }
}
