/*
 * Shows a dialog for picking a meeting attendance status and sends the pick through the attached
 * MeetingsFragment. The radio group listener stores the chosen status, and the OK button reads the
 * current status, posts the new one for the current node and then closes the dialog. When the post
 * completes, the callback refreshes quorum presence with the status read before posting.
 * documentPanel must be set by the caller before OK is pressed; if it is null, nothing is posted.
 */
package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.pdf.viewer.MeetingsFragment
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.R

class AttendanceDialog : DialogFragment()
{
    private var activity: Activity? = null
    /**
     * Set by the caller; every action that posts or refreshes goes through it and is skipped while
     * it is null.
     */
    var documentPanel: MeetingsFragment? = null

    /**
     * Stays null until a known radio button is checked, and OK posts nothing while it is null.
     */
    private var selectedStatus: CountryContacts.Attendance? = null
    /**
     * Status read just before posting, handed to updateQuorumPresence once the post completes.
     */
    private var initialStatus: CountryContacts.Attendance? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        activity = getActivity()
        val view = inflater.inflate(R.layout.meeting_attendance_dialog_layout, container, false)

        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group_user_status)

        radioGroup.setOnCheckedChangeListener { group, checkedId -> onStatusChanged(group,checkedId) }

        val ok = view.findViewById<TextView>(R.id.yes_button_text)
        ok.setOnClickListener { onConfirmClick(it) }

        val cancel = view.findViewById<TextView>(R.id.no_button_text)
        cancel.setOnClickListener { onCancelClick(it) }


        return view
    }

    private fun onConfirmClick(v:View)
    {
        // Captured before the post so the callback can compare against the old value.
        initialStatus = documentPanel?.getQuorumStatus()
        if (selectedStatus != null && documentPanel != null && documentPanel!!.currentNode != null)
        {
            val nodeId = documentPanel!!.currentNode!!.nodeId
            if (nodeId != null && documentPanel != null)
            {
                // updateQuorumData is passed as the completion callback, so the refresh runs only
                // after the post.
                documentPanel!!.postQuorumStatus(nodeId, selectedStatus!!, ::updateQuorumData)
            }
        }
        // Runs whether or not anything was posted, so OK with no selection simply closes the
        // dialog.
        dismiss()
    }

    private fun onCancelClick(v:View)
    {
        dismiss()
    }

    private fun onStatusChanged(radioGroup:RadioGroup, checkedId:Int)
    {
        selectedStatus = when (checkedId)
        {
            R.id.present ->
            {
                CountryContacts.Attendance.Attending
            }
            R.id.remote ->
            {
                CountryContacts.Attendance.Remote
            }
            R.id.delegate ->
            {
                CountryContacts.Attendance.Delegate
            }
            R.id.absent ->
            {
                CountryContacts.Attendance.Absent
            }
            else -> return
        }
    }

    private fun updateQuorumData()
    {
        if (documentPanel != null)
        {
            documentPanel!!.updateQuorumPresence(initialStatus)
            // With no current meeting, the string "false" is passed as the archived flag.
            val isArchived = documentPanel!!.getCurrentMeeting()?.archived ?: "false"
            val invitations = documentPanel!!.getCurrentMeeting()?.invitations
            documentPanel!!.updateQuorumInfo(isArchived, invitations)
        }
    }
}
