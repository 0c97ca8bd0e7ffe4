/*
 * Shows the current mission's title and description in a dialog with a close button. The mission
 * is read from GlobalState each time the view is created, so any value set on the mission field
 * beforehand is replaced. When no mission exists, both text views are cleared. The isShowing flag
 * is only reset to false here on dismiss.
 */
package app.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.meeting.Mission
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.ClickableLinkTextView
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.R

class MissionDialog : DialogFragment()
{
    private var missionText: ClickableLinkTextView? = null
    private var missionTitle: TextView? = null

    /**
     * Public, but showMission replaces it with GlobalState's mission whenever the view is built.
     */
    var mission: Mission? = null
    /**
     * This class only sets it back to false on dismiss.
     */
    var isShowing = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.mission_dialog_fragment_layout, container, false)

        missionText = view.findViewById<ClickableLinkTextView>(R.id.mission_dialog_text_view)
        missionTitle = view.findViewById<TextView>(R.id.mission_title_dialog_text_view)
        val closeButton = view.findViewById<LinearLayout>(R.id.close_mission_dialog_linear_layout)

        closeButton.setOnClickListener {onCloseClick(it)}

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so both text views are already looked up.
        showMission()
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        super.onDismiss(dialog)
        isShowing = false
    }

    private fun showMission()
    {
        mission = GlobalState.instance.mission
        if (mission == null)
        {
            // A missing mission clears both fields rather than leaving layout placeholder text.
            ViewUtils.setTextSafe(missionText, "")
            ViewUtils.setTextSafe(missionTitle, "")
            return
        }

        // The description is passed with its markup, so setTextViewHTML can build the links.
        missionText?.setTextViewHTML(mission!!.description ?: "")
        // A null description is sent as an empty string.
        ViewUtils.setTextSafe(missionTitle, mission!!.title)
    }

    private fun onCloseClick(v:View)
    {
        dismiss()
    }
}
