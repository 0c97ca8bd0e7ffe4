/*
 * Shows a comment-entry dialog built on CustomDialog and hands the trimmed comment, along with the
 * node id given at construction, to a ResultCallback. Text can be sent in two ways. The confirm
 * button runs submitComment, and the keyboard's Done action runs onEditorAction, and both trim the
 * text the same way before calling onResult. Text watchers keep the confirm button disabled while
 * the field is blank. The init block also disables the button at the start, because an empty field
 * never raises a text change.
 */
package app.dialogs

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.callbacks.ResultCallback
import app.util.ViewUtils
import com.alsavio.R

/**
 * The title and both button labels come from string resources. Neither send path dismisses the
 * dialog here; the callback receives this dialog instance together with the node id and the text.
 */
class CommentDialog(context: Context, node_nid : String, sendCommentsCallback : ResultCallback) : CustomDialog(
    context,
    context.resources.getString(R.string.ADD_COMMENT),
    context.resources.getString(R.string.CONFIRM),
    context.resources.getString(R.string.CANCEL)) {
    init {
        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(R.layout.send_comments_dialog_content_layout, null)

        this.addCustomView(customView)
        val editText = customView.findViewById<EditText>(R.id.send_comments_edit_text)

        // Add the text watcher to check if the EditText is empty
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Runs on every edit, and blank text (as ViewUtils.isBlank judges it) disables the
            // confirm button.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //Check if the EditText is not empty
                ViewUtils.setButtonDisabled(ViewUtils.isBlank(s), yesButton)
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // Clicking confirm trims and sends the field's current text through submitComment.
        yesButton.setOnClickListener{ submitComment(sendCommentsCallback, this, node_nid, editText, it) }

        // Initially disable the send button
        disableYesButton()


        // The keyboard's Done action goes through onEditorAction, which sends only non-blank text
        // and consumes the action either way.
        editText.setOnEditorActionListener { textView, actionId, event ->
            onEditorAction(sendCommentsCallback, this, node_nid, editText, textView, actionId, event)
        }

        // Enables the button for any text that is not blank.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Repeats the first watcher's blank check through enableYesButton and
            // disableYesButton. Both watchers run on each edit and arrive at the same enabled
            // state.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(!ViewUtils.isBlank(s)){
                    yesButton?.let { enableYesButton() }
                }
                else
                    yesButton?.let { disableYesButton() }
            }
            override fun afterTextChanged(s: Editable) {}
        })

    }

    /**
     * Sends the text with leading and trailing characters at or below the space code point
     * removed, which covers spaces, tabs, newlines and other control characters. Unlike
     * onEditorAction, it calls the callback even when nothing remains, so a blank field yields an
     * empty string.
     */
    private fun submitComment(sendCommentsCallback: ResultCallback, dialog : CommentDialog, node_nid: String, new_comment_edit_text: EditText, view: View)  {

        val text = new_comment_edit_text.text.toString()

        var startIndex = 0
        // For an empty field endIndex is -1, so the loop is skipped and the range (0, 0) is empty.
        var endIndex = text.length - 1
        var isStartIndexFound = false

        // Trim leading and trailing characters up to and including the space
        while (startIndex <= endIndex) {
            // Until the first non-blank character is found, the scan walks forward from the start;
            // after that it walks back from the end. Example: " hi " moves startIndex to 1, then
            // moves endIndex from 3 to 2, and the loop breaks on 'i'.
            val startChar = text[if (!isStartIndexFound) startIndex else endIndex]
            val isEmpty = startChar <= ' '
            if (!isStartIndexFound) {
                if (isEmpty) {
                    startIndex++
                } else {
                    isStartIndexFound = true
                }
            } else {
                if (isEmpty) {
                    endIndex--
                } else {
                    break
                }
            }
        }

        // The end of subSequence is exclusive, hence endIndex + 1. For " hi " this is (1, 3),
        // giving "hi". For "  " startIndex ends at 2 and endIndex at 1, giving (2, 2) and an empty
        // string.
        sendCommentsCallback.onResult(dialog, node_nid, text.subSequence(startIndex, endIndex + 1).toString())
    }

    /**
     * Only IME_ACTION_DONE is consumed (returns true), whether or not anything was sent. Any other
     * action returns false so the system handles it.
     */
    private fun onEditorAction(sendCommentsCallback: ResultCallback, dialog : CommentDialog, node_nid: String, new_comment_edit_text: EditText, view : TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val text = new_comment_edit_text.text.toString()

            var startIndex = 0
            var endIndex = text.length - 1
            var isStartIndexFound = false

            // Trim leading and trailing characters up to and including the space
            while (startIndex <= endIndex) {
                val startChar = text[if (!isStartIndexFound) startIndex else endIndex]
                val isEmpty = startChar <= ' '
                if (!isStartIndexFound) {
                    if (isEmpty) {
                        startIndex++
                    } else {
                        isStartIndexFound = true
                    }
                } else {
                    if (isEmpty) {
                        endIndex--
                    } else {
                        break
                    }
                }
            }

            // Sends only when at least one non-blank character remains; for a blank field, Done is
            // consumed without calling the callback.
            if (startIndex <= endIndex) {
                sendCommentsCallback.onResult(dialog, node_nid, text.subSequence(startIndex, endIndex + 1).toString())
            }

            return true
        }
        return false
    }

}
