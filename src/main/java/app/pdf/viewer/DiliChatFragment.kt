/*
 * Runs the chat panel shown over the tabs activity. A question typed in the field goes through
 * appendUserMessage, which adds a sent bubble and a role 0 ChatMessage. sendQuestion then posts
 * the question on a ContextTask and reads the reply line by line, redrawing a received bubble on
 * the UI thread and storing a role 1 ChatMessage when the stream ends. The ChatSession from
 * getOrCreate is the shared state: its messages list feeds renderHistory, and its pendingIds list
 * holds the regenerated answers that resendQuestion collects and the prev/next buttons page
 * through with messageIndex. Every network task reloads threadId in onPreExecute and builds its
 * URL from the user's region and that id; loadContext runs on each onCreateView, and deleteThread
 * and clearChat reset both the session and the views.
 */
package app.pdf.viewer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.belvenor.ChatSession
import app.belvenor.WebServiceClient
import app.dialog.RadioListDialog
import app.meeting.ChatMessage
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.CountryContacts.ViewerType
import com.alsavio.R
import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Most views are looked up once in onCreateView. refreshActionLayout, the prev/next buttons and
 * messageCounter are the exception: setupMessageActions points them at a new reply bubble each
 * time it runs.
 */
class DiliChatFragment : Fragment() {
    private var closeButton: FrameLayout? = null
    private var fullscreenContainer: FrameLayout? = null
    private var fullscreenIcon: ImageView? = null
    var inputField: EditText? = null
    private var contentLayout: LinearLayout? = null
    var messagesLayout: LinearLayout? = null
    private var welcomeText: TextView? = null
    private var suggestionsLayout: LinearLayout? = null
    private var resetLayout: FrameLayout? = null
    var startLayout: FrameLayout? = null
    private var contentScroll: ScrollView? = null
    /**
     * True means the host frame fills the activity. Phones set it to true once and hide the
     * toggle, so there it never changes back.
     */
    private var fullscreen = false
    /**
     * Reloaded from ChatSession in each task's onPreExecute, so a request uses the id the session
     * holds when that request starts.
     */
    var threadId: String? = null
    private var refreshActionLayout: LinearLayout? = null
    private var prevMessageButton: ImageView? = null
    private var nextMessageButton: ImageView? = null
    private var messageCounter: TextView? = null
    /**
     * The reply bubble most recently attached by sendQuestion. resendQuestion writes regenerated
     * answers into this same bubble, and showCurrentMessage swaps its text.
     */
    private var receivedMessageView: View? = null
    /**
     * Zero-based position in pendingIds of the answer shown in the reply bubble. The counter
     * displays it plus one, so index 1 of three answers reads 2/3.
     */
    private var messageIndex = 0
    /**
     * Holds the id of the latest streamed line; the action buttons wired in onPostExecute use
     * whatever value the last stream left here.
     */
    var messageId: String? = null
    /**
     * Assigned just before onCreateView returns; the message_action lookups go through it.
     */
    var rootView: View? = null
    /**
     * Set by sendQuestion and resent by the refresh button, so a refresh repeats the most recent
     * question.
     */
    private var lastQuestion: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates the panel, wires every listener, picks the start screen or the restored
        // history, and then starts loadContext to sync with the server.
        val view: View = inflater.inflate(R.layout.fragment_dilichat, container, false)

        closeButton = view.findViewById<FrameLayout>(R.id.dilichat_close)
        fullscreenContainer = view.findViewById<FrameLayout>(R.id.dilichat_fullscreen)
        fullscreenIcon = view.findViewById<ImageView>(R.id.dilichat_fullscreen_icon)
        inputField = view.findViewById<EditText>(R.id.dilichat_input)
        contentLayout = view.findViewById<LinearLayout>(R.id.dilichat_content)
        messagesLayout = view.findViewById<LinearLayout>(R.id.dilichat_content_message)
        welcomeText = view.findViewById<TextView?>(R.id.dilichat_content_welcome_text)
        suggestionsLayout = view.findViewById<LinearLayout?>(R.id.dilichat_suggestion)
        startLayout = view.findViewById<FrameLayout?>(R.id.dilichat_content_start)
        contentScroll = view.findViewById<ScrollView?>(R.id.dilichat_content_scroll)
        resetLayout = view.findViewById<View>(R.id.dilichat_reset) as FrameLayout
        val audioInput = view.findViewById<ImageView>(R.id.dilichat_audio_input)
        // On phones the size toggle is hidden and the panel is forced to full window. Tablets keep
        // the floating size until the toggle is pressed.
        val isTablet = ViewUtils.isTabletFragmentActivity(requireActivity())
        if(!isTablet){
            fullscreenContainer?.visibility = View.GONE
            fullscreen = true
            applyWindowSize()
        }
        inputField?.text?.clear()
        // The send icon starts dimmed; InputWatcher raises it to full opacity once the field holds
        // non-blank text.
        audioInput.alpha = 0.5f
        inputField?.addTextChangedListener(InputWatcher(audioInput))
        resetLayout?.setOnClickListener { deleteThread() }
        // Sends whatever the field holds and clears it. appendUserMessage ignores an empty string,
        // so a tap with nothing typed changes nothing.
        audioInput.setOnClickListener { appendUserMessage(
            inputField?.text.toString()); inputField?.text?.clear() }
        val app = LBApplication.getApplication(requireContext())
        // With no logged user the welcome line is formatted with an empty name.
        val userName = app?.userSession?.loggedUser?.getFirstName() ?: ""
        welcomeText?.setText(activity?.resources?.getString(R.string.DILICHAT_WELCOME_MESSAGE, userName))
        // Tapping the suggestion leaves the start screen and sends the DILICHAT_ACTION_BUTTON
        // string as if the user had typed it.
        suggestionsLayout?.setOnClickListener {
            startLayout?.visibility = View.GONE
            contentScroll?.visibility = View.VISIBLE
            activity?.resources?.getString(R.string.DILICHAT_ACTION_BUTTON)?.let { appendUserMessage(it) }
        }
        // clearChat also removes this fragment, so the close button ends the panel and does not
        // just empty it.
        closeButton?.setOnClickListener { clearChat() }
        fullscreenContainer?.setOnClickListener { fullscreen = !fullscreen
            applyWindowSize() }
        // Only Enter on key down sends, and returning true consumes it so the field gets no
        // newline. Key up and all other keys return false and reach the field normally.
        inputField?.setOnKeyListener(OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                appendUserMessage(inputField?.text.toString())
                inputField?.text?.clear()
                return@OnKeyListener true
            }
            false
        })

        // Restore chat history if there are existing messages
        val chatSession = ChatSession.getOrCreate(requireActivity())
        val messages = chatSession?.messages
        if (messages != null && messages.isNotEmpty()) {
            startLayout?.visibility = View.GONE
            contentScroll?.visibility = View.VISIBLE
            renderHistory()
        } else {
            startLayout?.visibility = View.VISIBLE
            contentScroll?.visibility = View.GONE
        }

        // Runs even when local history was just rendered. On a non-empty response it removes those
        // bubbles and redraws from the server's copy.
        loadContext()
        rootView = view
        return view
    }

    // Adds user message bubble, sends it to server
    private fun appendUserMessage(question: String) {
        // Empty input stops here, before any view or session change. Whitespace-only text still
        // passes, because only InputWatcher trims.
        if (question.isEmpty()) return

        // The first question of a conversation switches from the start screen to the scrolling
        // message list.
        if (startLayout?.visibility == View.VISIBLE) {
            startLayout?.visibility = View.GONE
            contentScroll?.visibility = View.VISIBLE
        }

        val inflater: LayoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val sentMessage: View = inflater.inflate(R.layout.dilichat_message_sent, null, false)
        val messageContent = sentMessage.findViewById<TextView>(R.id.dilichat_message_sent_content)
        val messageAvatar = sentMessage.findViewById<TextView>(R.id.user_initial)
        val app = LBApplication.getApplication(requireContext())
        // Without a user initial, the avatar shows the UNKNOWN_ERROR string.
        messageAvatar.text = app?.userSession?.loggedUser?.initial ?: resources.getString(R.string.UNKNOWN_ERROR)
        val chatSession = ChatSession.getOrCreate(requireActivity())
        // The question is recorded as role 0 before the request starts, so it stays in the history
        // even when the reply fails.
        chatSession?.messages?.add(ChatMessage(0, question, JSONArray()))
        // Hides the shared message_action row; sendQuestion shows it again once the reply bubble
        // is attached.
        val actionLayout = rootView?.findViewById<LinearLayout>(R.id.message_action)
        actionLayout?.visibility = View.GONE
        messageContent.text = question
        messagesLayout?.addView(sentMessage)
        contentScroll?.fullScroll(View.FOCUS_DOWN)
        // The bubble is already on screen, so the request runs with the question visible above the
        // coming reply.
        sendQuestion(question)
    }

    // Updates the displayed AI response for the current message index
    private fun showCurrentMessage() {
        // Reads entry messageIndex of pendingIds and falls back to an empty string when the index
        // is past the end. For example, index 2 with pendingIds [A, B] leaves the bubble blank.
        var currentMessage = ""
        val ctx = context
        if (ctx != null) {
            val ids = ChatSession.getOrCreate(ctx)?.pendingIds
            val idCount = ids?.size ?: 0
            val message = if (idCount > messageIndex) ids?.get(messageIndex) else ""
            if (message != null) {
                currentMessage = message
            }
        }
        val contentView = receivedMessageView?.findViewById<TextView>(R.id.dilichat_message_received_content)
        // Sets plain text and does not redo the Markdown rendering, since pendingIds stores the
        // bubble's displayed text.
        contentView?.text = currentMessage
        updateMessageCounter()
        contentScroll?.fullScroll(View.FOCUS_DOWN)
    }

    // Switches between full-window and floating popup layout
    private fun applyWindowSize() {
        // Resizes the activity's dilichatFragment host frame, not this fragment's own root, so the
        // activity must be an LB_Activity_Tabs that contains that frame.
        val host = (activity as LB_Activity_Tabs).findViewById<FrameLayout>(R.id.dilichatFragment)
        val lp = host?.layoutParams as FrameLayout.LayoutParams
        // Full window: zero margins and MATCH_PARENT both ways, with the icon switched to
        // minimize.
        if (fullscreen) {
            lp.setMargins(0, 0, 0, 0)
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT
            fullscreenIcon?.setImageDrawable(ViewUtils.getDrawableCompat(requireContext(), R.drawable.dilichat_minimize))
        } else {
            // Floating: 80 sp margins on every side around a box 400 sp wide and 600 sp high, each
            // converted with spToPx.
            val margin = ViewUtils.spToPx(80, requireContext())
            lp.setMargins(margin, margin, margin, margin)
            lp.height = ViewUtils.spToPx(600, requireContext())
            lp.width = ViewUtils.spToPx(400, requireContext())
            fullscreenIcon?.setImageDrawable(ViewUtils.getDrawableCompat(requireContext(), R.drawable.fullscreen))
        }
        // Reassigning the params makes the parent lay the host out again at the new size.
        host.setLayoutParams(lp)
    }

    // Updates the "current/total" message counter
    private fun updateMessageCounter() {
        // Shows messageIndex plus one over the pendingIds size. Index 0 with [A, B, C] reads 1/3;
        // with no context the total falls back to 0.
        val current = messageIndex + 1
        val ctx = context
        val total = if (ctx != null) ChatSession.getOrCreate(ctx)?.pendingIds?.size ?: 0 else 0
        // Writes only while the counter is on screen, so a hidden counter keeps its old text until
        // the next call after it reappears.
        if (messageCounter != null && messageCounter!!.isShown) {
            messageCounter?.text = "$current/$total"
        }
    }

    // Localised dislike feedback options
    private fun getFeedbackOptions(): ArrayList<String> {
        // The order of this list defines the ids RadioListDialog reports. showFeedbackDialog maps
        // each id back by position, so reordering it changes which reason is sent.
        val options = ArrayList<String>()
        options.add(requireActivity().resources.getString(R.string.DILICHAT_FEEDBACK_OPTIONS_NOT_TRUE))
        options.add(requireActivity().resources.getString(R.string.DILICHAT_FEEDBACK_OPTIONS_NOT_HELPFUL))
        options.add(requireActivity().resources.getString(R.string.DILICHAT_FEEDBACK_OPTIONS_TOO_LONG))
        options.add(requireActivity().resources.getString(R.string.DILICHAT_FEEDBACK_OPTIONS_TOO_SHORT))
        options.add(requireActivity().resources.getString(R.string.DILICHAT_FEEDBACK_OPTIONS_LANGUAGE_ISSUE))
        options.add(requireActivity().resources.getString(R.string.DILICHAT_FEEDBACK_OPTIONS_STRUCT_ISSUE))
        return options
    }

    // Builds the request body for sending a message to the chat API
    private fun buildRequestJson(question: String?): JSONObject {
        // Produces {context, origin: exec, message: {content}, completion: {auto: true,
        // content_only: false}} for the messages endpoint.
        val payload = JSONObject()
        val message = JSONObject()
        val completion = JSONObject()
        message.put("content", question)
        completion.put("auto", true)
        completion.put("content_only", false)
        val chatSession = ChatSession.getOrCreate(requireActivity())
        // getJSONArray throws JSONException when sessionJson lacks a context array, and
        // sendQuestion and resendQuestion catch it. With no session JSON, the value is null and
        // put leaves the key out.
        val context = chatSession?.sessionJson?.getJSONArray("context")
        payload.put("context", context)
        payload.put("origin", "exec")
        payload.put("message", message)
        payload.put("completion", completion)
        return payload
    }

    // Fetches existing thread history from the server on open
    private fun loadContext() {
        // GETs region/threads/threadId in the background. The threadId it uses is the one
        // onPreExecute loaded just before.
        object : ContextTask(context) {
            override fun doInBackground(vararg params: Any?): String? {
                try {
                    val contextUrl = context?.let { LBApplication.getApplication(it) }?.userModel?.region +
                            "/threads/" + threadId
                    val response = WebServiceClient.getInstance().callAbsoluteUrl(
                        WebServiceClient.HttpVerb.Get, contextUrl, JSONObject(), false, false
                    )
                    // Only a successful response's body is returned. Any other response is closed
                    // and the task yields null.
                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    }
                    response?.close()
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                // A non-empty body replaces the local history: clear, parse, remove the old
                // bubbles, redraw. A null or empty result triggers requestCompletion instead.
                if (result is String && !result.isEmpty()) {
                    val chatSession = ChatSession.getOrCreate(requireContext())
                    chatSession?.messages?.clear()
                    // The body is parsed as a JSON object here on the UI thread and handed to
                    // ChatSession.parseMessages to refill messages.
                    chatSession?.parseMessages(JSONObject(result))
                    startLayout?.visibility = View.GONE
                    contentScroll?.visibility = View.VISIBLE
                    // Removing the existing bubbles keeps the history rendered in onCreateView
                    // from appearing twice.
                    messagesLayout?.removeAllViews()
                    renderHistory()
                } else {
                    requestCompletion()
                }
            }

            override fun onPreExecute() {
                val chatSession = ChatSession.getOrCreate(requireContext())
                threadId = chatSession?.getThreadId()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Renders saved message history from ChatSession into the message list
    private fun renderHistory() {
        // Appends one bubble per ChatMessage in list order and never clears messagesLayout itself,
        // so a caller redrawing over existing bubbles must remove them first, as loadContext does.
        val inflater: LayoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val chatSession = ChatSession.getOrCreate(requireActivity())
        val messages = chatSession?.messages ?: ArrayList<ChatMessage>()

        for (msg in messages) {
            var bubble: View
            // Role 0 renders as a sent bubble with the user's initial; any other role renders as a
            // received reply.
            if (msg.role == 0) {
                bubble = inflater.inflate(R.layout.dilichat_message_sent, null, false)
                val content = bubble.findViewById<TextView>(R.id.dilichat_message_sent_content)
                val avatar = bubble.findViewById<TextView>(R.id.user_initial)
                val app = LBApplication.getApplication(requireContext())
                avatar.text = app?.userSession?.loggedUser?.initial ?: resources.getString(R.string.UNKNOWN_ERROR)
                content.text = msg.content
                messagesLayout?.addView(bubble)
            } else {
                bubble = inflater.inflate(R.layout.dilichat_message_received, null, false)
                val content = bubble.findViewById<TextView>(R.id.dilichat_message_received_content)
                val actionLayout = rootView?.findViewById<LinearLayout>(R.id.message_action)
                actionLayout?.visibility = View.GONE
                // Replies are parsed as CommonMark, turned into HTML, and shown as a Spanned
                // through Html.fromHtml.
                val markdownOptions = CommonMarkFlavourDescriptor()
                val document = MarkdownParser(markdownOptions).buildMarkdownTreeFromString(msg.content)
                val htmlContent: String = HtmlGenerator(msg.content, document, markdownOptions).generateHtml()
                content.text = Html.fromHtml(htmlContent)
                // Source chips are added only when the stored array has at least one entry.
                if (msg.sources != null && msg.sources.length() > 0) {
                    showSources(msg.sources, bubble)
                }
                // History replies get actions without the refresh button. Each call also repoints
                // the shared counter and navigation fields, so after the loop they belong to the
                // last reply bubble.
                setupMessageActions(msg.messageId, bubble, false)
                messagesLayout?.addView(bubble)
            }
        }
        contentScroll?.fullScroll(View.FOCUS_DOWN)
    }

    // Wires up copy, refresh, thumbs-up, thumbs-down and navigation buttons on an AI message
    private fun setupMessageActions(messageId: String, messageView: View, showRefresh: Boolean) {
        // Looks up the action buttons inside the given reply bubble and attaches their listeners.
        // messageId is captured for the feedback buttons.
        val copyButton = messageView.findViewById<ImageView>(R.id.copy_past)
        val refreshButton = messageView.findViewById<ImageView>(R.id.refresh)
        val thumbUpButton = messageView.findViewById<ImageView>(R.id.thumb_up)
        val thumbDownButton = messageView.findViewById<ImageView>(R.id.thumb_down)
        val contentView = messageView.findViewById<TextView>(R.id.dilichat_message_received_content)
        // These four fields are overwritten on every call, so the prev/next buttons and the
        // counter always drive the most recently wired bubble.
        refreshActionLayout = messageView.findViewById<LinearLayout>(R.id.refresh_message_action)
        prevMessageButton = messageView.findViewById<ImageView>(R.id.prev_message)
        nextMessageButton = messageView.findViewById<ImageView>(R.id.next_message)
        messageCounter = messageView.findViewById<TextView>(R.id.current_message)

        // Copies the text the bubble currently displays, labelled with DILICHAT_NAME, to the
        // system clipboard.
        copyButton.setOnClickListener {
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(getString(R.string.DILICHAT_NAME), contentView.text.toString())
            clipboard.setPrimaryClip(clip)
        }
        refreshButton.setOnClickListener { resendQuestion(lastQuestion) }
        // Thumbs up sends score "1" with no description. Thumbs down goes through the dialog and
        // sends score "0".
        thumbUpButton.setOnClickListener { submitFeedback(messageId, "1", null) }
        thumbDownButton.setOnClickListener { showFeedbackDialog(messageId) }
        // Steps back one answer, but never below index 0.
        prevMessageButton?.setOnClickListener {
            if (messageIndex > 0) {
                messageIndex--
            }
            showCurrentMessage()
        }
        // Steps forward, stopping at the last entry. With three entries index 2 stays 2, and with
        // an empty list the limit is -1, so the index does not move.
        nextMessageButton?.setOnClickListener {
            val ctx = context
            val count = if (ctx != null) ChatSession.getOrCreate(ctx)?.pendingIds?.size ?: 0 else 0
            if (messageIndex < count - 1) {
                messageIndex++
            }
            showCurrentMessage()
        }
        // Only bubbles wired with showRefresh true, meaning fresh replies from a send or refresh,
        // show the regenerate button.
        refreshButton.visibility = if (showRefresh) View.VISIBLE else View.GONE
    }

    // Renders source citation chips below the AI response
    private fun showSources(sources: JSONArray?, messageView: View) {
        // Replaces the chip row with one chip per distinct file_id. A null array leaves the row
        // untouched.
        val sourcesLayout = messageView.findViewById<LinearLayout>(R.id.dilichat_sources)
        if (sources != null) {
            sourcesLayout?.removeAllViews()
            // Only the first source for each file gets a chip. Sources for pages 2 and 6 of one
            // file give a single chip labelled with page 3.
            val seenFileIds = ArrayList<String?>()
            val count = sources.length()
            var i = 0
            while (i < count) {
                val source = MeetingJsonParser.getJsonObjectAt(sources, i)
                val sourceView = layoutInflater.inflate(R.layout.dilichat_message_received_sources, null, false)
                val label = sourceView.findViewById<TextView>(R.id.action_text)
                val fileId = MeetingJsonParser.getString2(source, "file_id")
                val pageNumber = MeetingJsonParser.getInt(source, "page_number")
                if (seenFileIds.isEmpty() || !seenFileIds.contains(fileId)) {
                    seenFileIds.add(fileId)
                    // Adds one to page_number for display, so page_number 0 reads as page 1.
                    label.text = context?.resources?.getString(R.string.DILICHAT_PAGE_SOURCES, (pageNumber + 1).toString())
                    label.setOnClickListener {
                        // Closes the chat before opening the file. commit only schedules the
                        // removal, so activity is still reachable for the rest of this listener.
                        clearChat()
                        val meeting = (activity as LB_Activity_Tabs).getMeetingsTab().getCurrentMeeting()
                        // The file is looked up in the current meeting by its id; when no node
                        // matches, the tap only closes the chat.
                        val node = meeting?.findNodeByNid(fileId)
                        if (node != null) {
                            val viewerType: ViewerType
                            // Tablets open the file in the meeting mini viewer, and phones open it
                            // in the full viewer.
                            if (ViewUtils.isTabletFragmentActivity(requireActivity())) {
                                viewerType = ViewerType.MeetingMiniViewer
                            } else {
                                viewerType = ViewerType.FullViewer
                            }
                            (activity as LB_Activity_Tabs).openViewableFile(node, viewerType, "")
                        }
                    }
                    sourcesLayout?.addView(sourceView)
                }
                i++
            }
        }
    }

    // Shows a radio list dialog for selecting dislike reasons before submitting
    private fun showFeedbackDialog(messageId: String) {
        // A dislike dialog with the localised reasons and only a Yes button; the reasons picked
        // become the feedback description.
        val dialog = RadioListDialog()
        dialog.itemLabels = getFeedbackOptions()
        dialog.showNoButton = false
        dialog.yesCallback = (Runnable {
            if (dialog.selectedIds.isEmpty()) {
                Toast.makeText(requireContext(), requireActivity().resources.getString(R.string.UNKNOWN_ERROR), Toast.LENGTH_SHORT).show()
            }
            // Joins the selected labels, each followed by a space. Ids [0, 2] give the first and
            // third reasons with a trailing space; with nothing selected the description stays
            // empty.
            var description: String? = ""
            for (id in dialog.selectedIds) {
                description += getFeedbackOptions().get(id) + " "
            }
            // Score "0" marks the dislike, and the dialog closes after the request is started.
            submitFeedback(messageId, "0", description)
            dialog.dismiss()
        })
        dialog.show(requireActivity().getSupportFragmentManager(), requireActivity().resources.getString(R.string.FEEDBACK))
    }

    // Sends a new question to the AI and reads the streamed response
    private fun sendQuestion(question: String) {
        // Remembers the question for the refresh button, then empties pendingIds and resets
        // messageIndex, so every new question starts a fresh set of alternative answers.
        lastQuestion = question
        val currentContext = context
        if (currentContext != null) {
            ChatSession.getOrCreate(currentContext)?.pendingIds?.clear()
        }
        // Hides the navigation row of the previous reply bubble, since its answers no longer match
        // pendingIds.
        refreshActionLayout?.visibility = View.GONE
        messageIndex = 0
        object : ContextTask(context) {
            /**
             * The reply bubble owned by this task; onPostExecute wires its actions after the
             * stream ends.
             */
            private var messageView: View? = null

            override fun doInBackground(vararg params: Any?): String? {
                // Attaching the bubble is posted to the UI thread, along with setting
                // receivedMessageView so a later refresh writes into this bubble.
                messageView = layoutInflater.inflate(R.layout.dilichat_message_received, null, false)
                val contentView: TextView? = messageView?.findViewById<TextView>(R.id.dilichat_message_received_content)
                `activity`?.runOnUiThread(Runnable {
                    receivedMessageView = messageView
                    val actionLayout = rootView?.findViewById<LinearLayout>(R.id.message_action)
                    actionLayout?.visibility = View.VISIBLE
                    val progress = messageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                    progress?.visibility = View.VISIBLE
                    messagesLayout?.addView(messageView)
                    contentScroll?.fullScroll(View.FOCUS_DOWN)
                })

                try {
                    val region = context?.let { LBApplication.getApplication(it) }?.userModel?.region
                    // Posts to region/threads/threadId/messages with the body from
                    // buildRequestJson.
                    val postUrl = region +
                            "/threads/" +
                            threadId + "/messages"

                    // If the fragment has lost its context, the task ends with null before any
                    // request.
                    val ctx = context ?: return null
                    val userModel = LBApplication.getApplication(ctx)?.userModel
                    val session = ChatSession.getOrCreate(ctx)
                    // Headers are built only when both the user model and the session exist;
                    // otherwise null is passed to postJson.
                    val headers = if (userModel != null && session != null)
                        session.buildHeaders(userModel, syncing = false, includeDeviceHeaders = true)
                    else
                        null

                    // postJson yields the response stream read below. A null stream ends the task
                    // with null.
                    val connection = ChatSession.getOrCreate(ctx)?.postJson(URL(postUrl), headers, buildRequestJson(question))
                        ?: return null
                    val reader = BufferedReader(InputStreamReader(connection, "utf-8"))

                    // use closes the reader both after the last line and when parsing throws.
                    reader.use { streamReader ->
                        var references: JSONArray? = JSONArray()
                        var messageContent: String? = null
                        var line: String?

                        while (streamReader.readLine().also { line = it } != null) {
                            // Each line is trimmed and parsed as one JSON object. A blank or
                            // non-JSON line throws JSONException, which is logged and ends the
                            // task with null.
                            val normalizedLine: String = line!!.trim { it <= ' ' }
                            val responseObject = JSONObject(normalizedLine)
                            if (responseObject.has("meta")) {
                                val meta = MeetingJsonParser.getJsonObject(responseObject, "meta")
                                if (meta != null && meta.has("references")) {
                                    references = MeetingJsonParser.getJsonArray(meta, "references")
                                }
                            }
                            // Overwritten on every line, so the id from the final line is the one
                            // the action buttons use.
                            messageId = MeetingJsonParser.getString2(responseObject, "id")
                            // Each line's content replaces the bubble text rather than appending
                            // to it. The whole text is parsed again as Markdown on each update.
                            val updatedContent = MeetingJsonParser.getString2(responseObject, "content")
                            messageContent = updatedContent
                            `activity`?.runOnUiThread(Runnable {
                                // The spinner is hidden as soon as the first line arrives.
                                val progress = messageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                                progress?.visibility = View.GONE
                                val markdownOptions = CommonMarkFlavourDescriptor()
                                val document = MarkdownParser(markdownOptions).buildMarkdownTreeFromString(updatedContent)
                                val htmlContent: String = HtmlGenerator(updatedContent, document, markdownOptions).generateHtml()
                                contentView?.text = Html.fromHtml(htmlContent)
                                contentScroll?.fullScroll(View.FOCUS_DOWN)
                            })
                        }

                        // The reply is stored only after the stream ends, so an interrupted stream
                        // leaves no role 1 entry.
                        val chatSession = ChatSession.getOrCreate(ctx)
                        // If no line arrived, messageContent is still null and an empty reply is
                        // stored.
                        chatSession?.messages?.add(ChatMessage(1, messageContent ?: "", references))

                        `activity`?.runOnUiThread(Runnable {
                            // Source chips are added once, after the stream ends, from the final
                            // references array.
                            messageView?.let { showSources(references, it) }
                            val progress = messageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                            progress?.visibility = View.GONE
                        })

                        // The streamed content becomes the result passed to onPostExecute.
                        return messageContent
                    }
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                    return null
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                    return null
                }
            }

            override fun onPostExecute(result: Any?) {
                // Hides the spinner again, which also covers streams that failed before any line
                // arrived.
                if (messagesLayout != null) {
                    val progress = messageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                    progress?.visibility = View.GONE
                }
                // Actions, including the refresh button, are wired only when messageId is
                // non-null.
                messageId?.let { id -> messageView?.let { setupMessageActions(id, it, true) } }
                contentScroll?.fullScroll(View.FOCUS_DOWN)
            }

            override fun onPreExecute() {
                val chatSession = ChatSession.getOrCreate(requireContext())
                threadId = chatSession?.getThreadId()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Re-sends the last question to regenerate an AI response
    private fun resendQuestion(question: String?) {
        // Shows the navigation row first. Unlike sendQuestion, no new bubble is added: the
        // regenerated answer overwrites receivedMessageView in place.
        refreshActionLayout?.visibility = View.VISIBLE
        updateMessageCounter()
        object : ContextTask(context) {
            override fun doInBackground(vararg params: Any?): String? {
                // The text view of the reply bubble that will be overwritten, or null when no
                // reply bubble exists yet.
                val contentView: TextView? =
                    if (receivedMessageView == null) null
                    else receivedMessageView?.findViewById<TextView>(R.id.dilichat_message_received_content)

                run {
                    val ctx = context
                    if (ctx != null) {
                        val ids = ChatSession.getOrCreate(ctx)?.pendingIds
                        // On the first refresh, pendingIds is seeded with the answer already
                        // shown, so it stays reachable. An empty list becomes [A] before B
                        // arrives.
                        if (ids != null && ids.isEmpty()) {
                            ids.add(contentView?.text.toString())
                        }
                    }
                }

                `activity`?.runOnUiThread(Runnable {
                    val actionLayout = rootView?.findViewById<LinearLayout>(R.id.message_action)
                    actionLayout?.visibility = View.VISIBLE
                    // Shows the spinner over the existing reply while the new one streams in.
                    val progress = receivedMessageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                    progress?.visibility = View.VISIBLE
                    contentScroll?.fullScroll(View.FOCUS_DOWN)
                })

                try {
                    val region = context?.let { LBApplication.getApplication(it) }?.userModel?.region
                    val postUrl = region +
                            "/threads/" +
                            threadId + "/messages"

                    // Same request and streaming rules as sendQuestion, but each update goes into
                    // the reused bubble.
                    val ctx = context ?: return null
                    val userModel = LBApplication.getApplication(ctx)?.userModel
                    val session = ChatSession.getOrCreate(ctx)
                    val headers = if (userModel != null && session != null)
                        session.buildHeaders(userModel, syncing = false, includeDeviceHeaders = true)
                    else
                        null

                    val connection = ChatSession.getOrCreate(ctx)?.postJson(URL(postUrl), headers, buildRequestJson(question))
                        ?: return null
                    val reader = BufferedReader(InputStreamReader(connection, "utf-8"))

                    reader.use { streamReader ->
                        var references: JSONArray? = JSONArray()
                        var messageContent: String? = null
                        var line: String?

                        while (streamReader.readLine().also { line = it } != null) {
                            val normalizedLine: String = line!!.trim { it <= ' ' }
                            val responseObject = JSONObject(normalizedLine)
                            if (responseObject.has("meta")) {
                                val meta = MeetingJsonParser.getJsonObject(responseObject, "meta")
                                if (meta != null && meta.has("references")) {
                                    references = MeetingJsonParser.getJsonArray(meta, "references")
                                }
                            }
                            messageId = MeetingJsonParser.getString2(responseObject, "id")
                            val updatedContent = MeetingJsonParser.getString2(responseObject, "content")
                            messageContent = updatedContent
                            `activity`?.runOnUiThread(Runnable {
                                val progress = receivedMessageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                                progress?.visibility = View.GONE
                                val markdownOptions = CommonMarkFlavourDescriptor()
                                val document = MarkdownParser(markdownOptions).buildMarkdownTreeFromString(updatedContent)
                                val htmlContent: String = HtmlGenerator(updatedContent, document, markdownOptions).generateHtml()
                                contentView?.text = Html.fromHtml(htmlContent)
                                contentScroll?.fullScroll(View.FOCUS_DOWN)
                            })
                        }

                        val chatSession = ChatSession.getOrCreate(ctx)
                        val messages = chatSession?.messages
                        // A regenerated answer replaces the stored reply to the same question.
                        if (messages != null && messages.isNotEmpty() && messages[messages.size - 1].role == 1) {
                            // For example, messages [Q, R] becomes [Q, R2] instead of growing to
                            // three entries.
                            messages[messages.size - 1] = ChatMessage(1, messageContent ?: "", references)
                        } else {
                            // When the last entry is not a reply, for instance because the first
                            // stream failed, the new answer is appended instead.
                            messages?.add(ChatMessage(1, messageContent ?: "", references))
                        }
                        val context2 = context
                        if (context2 != null) {
                            val pendingIds = ChatSession.getOrCreate(context2)?.pendingIds
                            // Stores the rendered text of the bubble, not the raw content, once the
                            // UI thread has rendered the last line. After answer A and two
                            // refreshes, the list is [A, B, C].
                            `activity`?.runOnUiThread { pendingIds?.add(contentView?.text.toString()) }
                        }

                        `activity`?.runOnUiThread(Runnable {
                            // The chips for the new answer replace those of the previous one,
                            // since showSources empties the row first.
                            receivedMessageView?.let { showSources(references, it) }
                            val progress = receivedMessageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                            progress?.visibility = View.GONE
                        })

                        return messageContent
                    }
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                    return null
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                    return null
                }
            }

            override fun onPostExecute(result: Any?) {
                // Hides the spinner on both success and failure.
                if (messagesLayout != null) {
                    val progress = receivedMessageView?.findViewById<ProgressBar>(R.id.received_message_in_progress)
                    progress?.visibility = View.GONE
                }
                // Refresh stays available on the reused bubble, so more answers can be generated
                // for the same question.
                messageId?.let { id -> receivedMessageView?.let { setupMessageActions(id, it, true) } }
                val ctx = context
                if (result != null && ctx != null) {
                    // The pendingIds add posted from doInBackground is queued on the UI thread
                    // ahead of this callback, so the size already counts the new answer. A size of
                    // 3 gives index 2 and the counter 3/3; maxOf keeps an empty list at 0.
                    messageIndex = maxOf(0, (ChatSession.getOrCreate(ctx)?.pendingIds?.size ?: 0) - 1)
                }
                // On failure the index is left as it was, but the counter is still refreshed.
                updateMessageCounter()
                contentScroll?.fullScroll(View.FOCUS_DOWN)
            }

            override fun onPreExecute() {
                val chatSession = ChatSession.getOrCreate(requireContext())
                threadId = chatSession?.getThreadId()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Deletes the current thread on the server and resets the UI to the welcome screen
    private fun deleteThread() {
        object : ContextTask(context) {
            /**
             * Sends DELETE to region/threads/threadId with no body and returns the body only on
             * success.
             */
            override fun doInBackground(vararg params: Any?): String? {
                try {
                    val contextUrl = context?.let { LBApplication.getApplication(it) }?.userModel?.region +
                            "/threads/" + threadId
                    val response = WebServiceClient.getInstance().callAbsoluteUrl(
                        WebServiceClient.HttpVerb.Delete, contextUrl, null, false, false
                    )
                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    }
                    response?.close()
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                // The UI and ChatSession are reset only once the DELETE has succeeded.
                if (result == null) return
                // Clears both session lists and returns to the start screen, but unlike clearChat
                // it keeps the panel open.
                val chatSession = context?.let { ChatSession.getOrCreate(it) }
                chatSession?.messages?.clear()
                chatSession?.pendingIds?.clear()
                startLayout?.visibility = View.VISIBLE
                contentScroll?.visibility = View.GONE
                messagesLayout?.removeAllViews()
                inputField?.text?.clear()
            }

            override fun onPreExecute() {
                val chatSession = ChatSession.getOrCreate(requireContext())
                threadId = chatSession?.getThreadId()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Requests a completion for the current thread
    fun requestCompletion() {
        // POSTs an empty JSON object to region/completions/threadId. This object does not override
        // onPostExecute, so the returned body is not shown in the panel.
        object : ContextTask(context) {
            override fun doInBackground(vararg params: Any?): String? {
                try {
                    val contextUrl = context?.let { LBApplication.getApplication(it) }?.userModel?.region +
                            "/completions/" + threadId
                    val response = WebServiceClient.getInstance().callAbsoluteUrl(
                        WebServiceClient.HttpVerb.Post, contextUrl, JSONObject(), false, false
                    )
                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    }
                    response?.close()
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }
                return null
            }

            override fun onPreExecute() {
                val chatSession = ChatSession.getOrCreate(requireContext())
                threadId = chatSession?.getThreadId()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Submits a score (0/1) and optional description for feedback
    private fun submitFeedback(messageId: String?, score: String?, description: String?) {
        object : ContextTask(context) {
            /**
             * POSTs score, description and category to region/threads/threadId/messages/messageId.
             */
            override fun doInBackground(vararg params: Any?): String? {
                try {
                    val region = context?.let { LBApplication.getApplication(it) }?.userModel?.region
                    val feedbackUrl = region +
                            "/threads/" +
                            threadId + "/messages/" + messageId
                    val body = JSONObject()
                    body.put("score", score)
                    // For thumbs up, description is null, and JSONObject.put with a null value
                    // leaves the key out of the body.
                    body.put("description", description)
                    body.put("category", "")
                    val response = WebServiceClient.getInstance().callAbsoluteUrl(WebServiceClient.HttpVerb.Post, feedbackUrl, body, false, false)
                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    }
                    response?.close()
                } catch (e: IOException) {
                    ViewUtils.logException(e)
                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }
                return null
            }

            override fun onPreExecute() {
                val chatSession = ChatSession.getOrCreate(requireContext())
                threadId = chatSession?.getThreadId()
            }

            override fun onPostExecute(result: Any?) {
                // Shows FEEDBACK_SENT when the task finishes, whether or not a body came back.
                Toast.makeText(requireContext(), requireActivity().resources.getString(R.string.FEEDBACK_SENT), Toast.LENGTH_SHORT).show()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Clears the chat, restores the chat bubble icon and removes this fragment
    fun clearChat() {
        // Reaches outside this fragment into the activity's dilichat frame and icon, so those
        // views must exist in the LB_Activity_Tabs layout.
        val root = (requireActivity() as LB_Activity_Tabs).findViewById<FrameLayout>(R.id.dilichat)
        val icon = (requireActivity() as LB_Activity_Tabs).findViewById<ImageView>(R.id.dilichat_icon)
        // Empties both session lists, so reopening the panel starts from the welcome screen until
        // loadContext fetches the thread again.
        ChatSession.getOrCreate(requireActivity())?.messages?.clear()
        ChatSession.getOrCreate(requireActivity())?.pendingIds?.clear()
        startLayout?.visibility = View.VISIBLE
        contentScroll?.visibility = View.GONE
        messagesLayout?.removeAllViews()
        inputField?.text?.clear()
        // Restores the collapsed bubble look: the circle background, the header icon and zero
        // rotation.
        root.background = ViewUtils.getDrawableCompat(requireContext(), R.drawable.dilichat_circle)
        icon?.setImageDrawable(ViewUtils.getDrawableCompat(requireContext(), R.drawable.dilichat_header_icon))
        icon?.setRotation(0f)
        // Removes this fragment. commit schedules the removal rather than running it at once.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    // Dims the send button while the input field holds no text
    class InputWatcher(private val view: ImageView) : TextWatcher {
        /**
         * Only onTextChanged acts; the other two callbacks are required by TextWatcher and left
         * empty.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Whitespace counts as empty, so "  " keeps the icon at 0.5 alpha while "a " raises it
            // to 1.0. Only the look changes: the click listener still runs.
            val hasText = s != null && s.trim().length > 0
            view.alpha = if (hasText) 1.0f else 0.5f
        }

        override fun afterTextChanged(s: Editable?) {}
    }
}
