package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.callbacks.StateUpdateCallback
import app.util.ViewUtils
import com.alsavio.R

// Control the print dialog showing page range to print, notes inclusion and ETC.
class PrintDialog(
    context: Context,
    onPrintCallback: StateUpdateCallback,
    number_of_pages: Int,
    notesEnabled: Boolean
) : CustomDialog(
    context,
    context.resources.getString(R.string.PRINT_OPTIONS),
    context.resources.getString(R.string.PRINT),
    context.resources.getString(R.string.CANCEL)
)
{

    private var includeNotes: Boolean = true
    private var fromPage: Int = 1
    /**
     * Set to number_of_pages in init; it is clamped so it never drops below fromPage.
     */
    private var toPage: Int = 0

    init
    {
        // inflate the custom print layout holding the page spinners and the notes switch.
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.print_dialog_layout, null)
        addCustomView(layout)

        val to_page_spinner_data = ArrayList<String>()

        // populate the spinners with number of pages in document.
        for (i in 1..number_of_pages) {
            to_page_spinner_data.add(i.toString())
        }

        this.toPage = number_of_pages

        // initialize adapter for "To:"
        val to_page_spinner_adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, to_page_spinner_data)
        to_page_spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // initialize spinner to display the adapter...
        val toPageSpinner = layout.findViewById<Spinner>(R.id.page_to_spinner)

        //...and populate it.
        toPageSpinner.adapter = to_page_spinner_adapter
        // By Default, we set the number of pages on the document in the spinner.
        toPageSpinner.setSelection(number_of_pages - 1)
        // Reads the selected text rather than the position because this spinner's adapter is
        // rebuilt from fromPage upward. With From = 3, position 0 is "3". A null view leaves
        // toPage unchanged.
        toPageSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // get string
                if (view is TextView) {
                    val text_view_text = view.text.toString()
                    // Convert to int.
                    if (ViewUtils.isInteger(text_view_text)) {
                        // set the to page variable.
                        this@PrintDialog.toPage = text_view_text.toInt()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // init adapter...
        val from_page_spinner_adapter = ArrayAdapter<String> (context, android.R.layout.simple_spinner_item, to_page_spinner_data)
        from_page_spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // initialize spinner...
        val fromPageSpinner = layout.findViewById<Spinner>(R.id.page_from_spinner)
        // populate spinner.
        fromPageSpinner.adapter = from_page_spinner_adapter
        // by default it is the first page.
        fromPageSpinner.setSelection(0)
        fromPageSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The From adapter always holds the full list, so position 4 means page 5.
                this@PrintDialog.fromPage = position + 1
                // update the "to page" spinner.
                populateToPageSpinner(context, toPageSpinner, to_page_spinner_data, fromPage)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // switch used to determine whether to include notes on the PDF or not.
        val includeNotesSwitch = layout.findViewById<SwitchCompat>(R.id.include_notes_switch)
        // includeNotes only follows the switch when it is toggled.
        includeNotesSwitch.setOnCheckedChangeListener { _, boolean -> includeNotes = boolean }

        // notesEnabled is passed through unchanged, and the dialog is not dismissed here.
        yesButton.setOnClickListener {
            // pass print callback to activity and pass it the from to page and note inclusion values.
            onPrintCallback.onStateUpdate(notesEnabled, fromPage, toPage, includeNotes)
        }

        // The window is only resized on non-tablet screens.
        if (!ViewUtils.isTabletContext(context)) {
            resizeWindow()
        }

    }

    /**
     * Rebuilds the To list with pages from fromPageValue upward and raises toPage to at least
     * fromPageValue. With pages 1..10, toPage 4 and From 6, the list becomes 6..10, toPage becomes
     * 6 and position 0 is selected. With toPage 8, it stays 8 at position 2.
     */
    private fun populateToPageSpinner(context: Context, spinner: Spinner, pages: ArrayList<String>, fromPageValue: Int)
    {
        val strings_lower_than_from_page = ArrayList<String>()

        var highestPageNumber = 0

        for (i in 0..pages.size - 1)
        {
            val number = pages[i]
            if (ViewUtils.isInteger(number))
            {
                val page_number = number.toInt()
                if (page_number > highestPageNumber)
                    highestPageNumber = page_number
                // keep only pages at or after the "From" page.
                if (page_number >= fromPageValue)
                    strings_lower_than_from_page.add(number)
            }
        }

        val new_start_adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, strings_lower_than_from_page)
        new_start_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = new_start_adapter

        var item_to_autoselect = ""

        // when the "from page" value is greater than the "to page" value,
        // the "to page" value is set to the from page value.
        if (toPage < fromPageValue)
            item_to_autoselect = fromPageValue.toString()
        else
            item_to_autoselect = this.toPage.toString()

        if (ViewUtils.isInteger(item_to_autoselect))
            this.toPage = item_to_autoselect.toInt()

        val default_page_selection = new_start_adapter.getPosition(item_to_autoselect)
        // Setting the selection fires the To listener, which reads back the same page number.
        spinner.setSelection(default_page_selection)
    }
}
