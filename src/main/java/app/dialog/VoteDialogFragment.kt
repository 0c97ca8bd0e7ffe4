/*
 * Shows the host activity's vote in a VoteView, with its question text, in a dialog without a
 * title bar.
 */
package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.callbacks.VoteCallback
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.VoteView
import com.alsavio.R

class VoteDialogFragment : DialogFragment() {

    private var activity: Activity? = null

    private var voteView: VoteView? = null
    private var questionView : TextView? = null

    override fun onCreate(save: Bundle?) {
        super.onCreate(save)

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, save: Bundle?)
            : View? {
        // Kept from onCreateView so that onViewCreated can read the vote from the same host.
        activity = getActivity()
        val fragmentView = inflater.inflate(R.layout.vote_dialog_layout, container, false)
        voteView = fragmentView.findViewById<View>(R.id.vote_view) as VoteView
        questionView = fragmentView.findViewById<View>(R.id.question_text_view) as TextView
        return fragmentView
    }

    override fun onViewCreated(view: View, save: Bundle?) {
        super.onViewCreated(view, save)

        // The host must be an LB_Activity_Tabs with a non-null vote, or the cast and !! throw. The
        // activity is passed as the VoteCallback only if it implements that interface; otherwise
        // null is passed.
        val vote = (activity as LB_Activity_Tabs).vote
        voteView!!.bindVote(vote!!, activity as? VoteCallback)

        ViewUtils.setTextSafe(questionView, vote.getQuestion())
    }
}
