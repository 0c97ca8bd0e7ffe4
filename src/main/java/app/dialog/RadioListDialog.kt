/*
 * Builds a dialog with one checkbox row per label in itemLabels and tracks the checked rows by
 * index in selectedIds. Rows are created in onCreateView, so itemLabels and showNoButton must be
 * set before the view is built. Each checkbox's tag holds its row index, and the ViewListener
 * methods add or remove that index. The yes and no buttons run the caller's callbacks without
 * closing the dialog; only the close button dismisses it.
 */
package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.callbacks.ViewListener
import com.alsavio.LB_Custom_Views.LBCircularCheckBox
import com.alsavio.R

class RadioListDialog : DialogFragment(), ViewListener
{
    private var closeButton: FrameLayout? = null
    private var yesButton: TextView? = null
    private var noButton: TextView? = null
    private var listContainer: LinearLayout? = null

    // Runs on yes without dismissing; the callback can read selectedIds.
    var yesCallback: Runnable? = null
    var noCallback: Runnable? = null

    // Read only in onCreateView; changing it later does not hide or show the button.
    var showNoButton: Boolean = true

    var itemLabels: ArrayList<String> = ArrayList()
    // Pairs each row index with its label, for example labels ["A","B"] give (0,"A") and (1,"B").
    private val itemEntries = ArrayList<Pair<Int, String>>()

    // Holds row indices in the order they were checked, not the labels.
    val selectedIds: ArrayList<Int> = ArrayList()

    private var activity: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        activity = getActivity()
        val view = inflater.inflate(R.layout.dilichat_radiolist_dialog_layout, container, false)

        listContainer = view.findViewById<LinearLayout>(R.id.list_radio_content)
        yesButton = view.findViewById<TextView>(R.id.yes_button_text)
        noButton = view.findViewById<TextView>(R.id.no_button_text)
        closeButton = view.findViewById<FrameLayout>(R.id.dilichat_close)

        if (!showNoButton) noButton?.visibility = View.GONE

        closeButton?.setOnClickListener { onCloseClick(it) }
        yesButton?.setOnClickListener { onYesClick(it) }
        noButton?.setOnClickListener { onNoClick(it) }

        var index = 0
        for (label in itemLabels)
        {
            // Inflated with no parent and then added to listContainer, so every label becomes one
            // row.
            val row = inflater.inflate(R.layout.radio_checkbox_row_layout, null, false)
            val tv = row?.findViewById<TextView>(R.id.checkbox_text)
            val cb = row?.findViewById<LBCircularCheckBox>(R.id.checkbox)

            itemEntries.add(Pair(index,label))
            if (cb != null)
            {
                // The index stored in the tag is what the ViewListener methods add to or remove
                // from selectedIds.
                cb.tag = index
                // The dialog becomes the checkbox's ViewListener.
                cb.setCallback(this)
            }

            tv?.text = label

            // Kept so the row's click lambda toggles the checkbox that belongs to that row.
            val checkbox = cb
            row!!.setOnClickListener{ onRowClick(checkbox,it)}
            listContainer?.addView(row)

            index++
        }

        return view
    }

    private fun onCloseClick(v:View)
    {
        dismiss()
    }

    private fun onYesClick(v:View)
    {
        if (yesCallback != null)
        {
            yesCallback!!.run()
        }
    }

    private fun onNoClick(v:View)
    {
        if (noCallback != null)
        {
            noCallback!!.run()
        }
    }

    private fun onRowClick(cb:LBCircularCheckBox?,v:View)
    {
        if (cb != null)
        {
            // Tapping a checked row unchecks it and removes its index; tapping an unchecked row
            // checks it and adds the index.
            if (cb.viewIsClicked)
            {
                cb.deselect()
                onViewAdded(cb)
            }
            else
            {
                cb.select()
                onViewRemoved(cb)
            }
        }
    }

    // Checkbox callbacks: the view's tag holds the row index
    override fun onViewAdded(view: View)
    {
        // Takes the index from the tag and removes it from selectedIds; if the index is absent,
        // the list stays the same.
        val tag = view.tag as Int
        selectedIds.remove(tag)
    }

    override fun onViewRemoved(view: View)
    {
        val tag = view.tag as Int
        // Adds without checking, so the same index can appear twice if this is called twice.
        selectedIds.add(tag)
    }
}
