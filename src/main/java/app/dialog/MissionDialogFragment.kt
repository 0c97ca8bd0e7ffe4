/*
 * Shows a dialog without a title bar whose body lists the recovery codes read from
 * GlobalState.instance.recoveryCodes, one per line, under a fixed helper title. onCreateView
 * inflates the layout, caches the two text views and wires the close row to dismiss().
 * onViewCreated then fills both text views, so it relies on onCreateView having run first.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.ViewUtils
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.R

/**
 * Dialog that lists the recovery codes from GlobalState.instance.recoveryCodes under a helper title.
 */
class MissionDialogFragment : DialogFragment() {
    private var messageView : TextView? = null
    private var titleView: TextView? = null

    private var recoveryCodes : ArrayList<String>? = null

    private fun onCloseClicked(view: View?) {
        this.dismiss()
    }

    /**
     * Each code is prefixed with a newline, so ["a", "b"] becomes "\na\nb", starting with a blank
     * line. When ViewUtils.isNotEmpty rejects the list, the message is set to an empty string
     * instead.
     */
    private fun loadRecoveryCodes() {
        recoveryCodes = GlobalState.instance.recoveryCodes
        if(ViewUtils.isNotEmpty(recoveryCodes)) {
            var text = ""
            recoveryCodes!!.forEach {
                text += "\n" + it
            }
            ViewUtils.setTextSafe(messageView, text)
        }
        else {
            ViewUtils.setTextSafe(messageView, "")
        }
    }

    override fun onCreate(save: Bundle?) {
        super.onCreate(save)

        // STYLE_NO_TITLE drops the dialog's own title bar, because the layout supplies its own
        // title view.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, save: Bundle?)
            : View? {

        val fragmentView = inflater.inflate(R.layout.mission_dialog_fragment_layout, container,
            false)

        messageView = fragmentView.findViewById<View>(R.id.mission_dialog_text_view) as TextView
        titleView = fragmentView.findViewById<View>(R.id.mission_title_dialog_text_view) as TextView
        val closeButton = fragmentView.findViewById<LinearLayout>(R.id.close_mission_dialog_linear_layout)
        closeButton.setOnClickListener{ onCloseClicked(it) }

        return fragmentView
    }

    override fun onViewCreated(view: View, save: Bundle?) {
        super.onViewCreated(view, save)

        recoveryCodes = ArrayList()

        loadRecoveryCodes()

        ViewUtils.setTextSafe(titleView, resources.getString(R.string.TFA_RECOVERY_CODES_HELPER))
    }
}
