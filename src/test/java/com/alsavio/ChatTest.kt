package com.alsavio

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.belvenor.ChatSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.PdfRendererStandIn

/** The chat assistant of a tablet, opened on a meeting's document, against the chat server's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class ChatTest {
    private val host = AppHost()
    /**
     * Set only by openChat, so any helper that touches it earlier throws.
     */
    private lateinit var tabs: FragmentActivity

    /**
     * Closes the host after every test, whether it passed or failed.
     */
    @After
    fun tearDown() = host.close()

    /** What the stand-in received, as "VERB path body". */
    private fun sent() = host.backend.received().map { "${it.method} ${it.path.substringAfter("api/app_service/")} ${it.body}".trim() }

    /**
     * Depth-first search in child order. It returns the first TextView whose text matches exactly
     * and that is shown, so a hidden copy of the same label is skipped. It returns null when
     * nothing matches.
     */
    private fun find(root: View, text: String): View? = when {
        root is TextView && root.isShown && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    private fun texts() = host.texts(tabs)
    /**
     * The rendered answer is recognised by its "From " or "In " header. An empty string stands in
     * for no answer, so comparisons fail instead of throwing.
     */
    private fun answer() = texts().firstOrNull { it.startsWith("From ") || it.startsWith("In ") } ?: ""
    /**
     * Null once the assistant has closed, which opensThePageTheAnswerCites relies on.
     */
    private fun chat() = tabs.supportFragmentManager.findFragmentByTag("dilichat_fragment_tag")?.view
    /**
     * Throws if the assistant is not open.
     */
    private fun click(id: Int) = chat()!!.findViewById<View>(id).performClick()

    /** The stand-in's thread on the minutes (document 401). */
    private fun thread(): JSONObject {
        val threads = host.backend.data().getJSONObject("chat_threads")
        // single fails if no thread, or more than one thread, ends in /401.
        return threads.keys().asSequence().map { threads.getJSONObject(it) }.single { it.getString("key").endsWith("/401") }
    }

    /** Signs in, opens the minutes from the first meeting's agenda and then the assistant, which signs its context on them. */
    private fun openChat() {
        // ChatSession is reached statically rather than through the activity, so it is cleared
        // before any screen is built.
        ChatSession.clear()
        tabs = host.meetingsTab() as FragmentActivity
        // Climbs from the title label up to the view that is a direct child of the list, because
        // performItemClick needs the list's own row.
        var row = find(tabs.window.decorView, "Minutes March 2026")!!
        while (row.parent !is ExpandableListView) row = row.parent as View
        val tree = row.parent as ExpandableListView
        tree.performItemClick(row, tree.getPositionForView(row), 0)
        // This is an exact string match on the formatted request, so the body's key order and
        // quoting must match what the app sends for group 12 and document 401.
        assertTrue(host.waitUntil { sent().contains("POST dilichat/sign_context {\"group_id\":\"12\",\"entity_id\":\"401\",\"entity_type\":\"node\"}") })
        host.settle()
        // The button lives on the tabs activity, not inside the chat fragment, which does not
        // exist yet.
        tabs.findViewById<View>(R.id.dilichat).performClick()
        assertTrue(host.waitUntil { texts().contains("Hello Alice, how can I help you?") })
    }

    /** Opens the assistant and asks about the audit plan; waits for the whole streamed answer. */
    private fun askAboutTheAuditPlan() {
        openChat()
        chat()!!.findViewById<TextView>(R.id.dilichat_input).text = "What about the audit plan?"
        // Tapping the audio input button while the field holds text is what sends the typed
        // question in this flow.
        click(R.id.dilichat_audio_input)
        // The "Page 2" citation comes at the end of the answer, so its appearance marks the end of
        // the stream.
        assertTrue(host.waitUntil { texts().contains("Page 2") })
    }

    @Test
    fun opensTheAssistantOnTheOpenDocument() {
        openChat()
        assertTrue(texts().contains("Summarise the key points"))
        val id = thread().getString("id")
        // The completion request is polled for because it can arrive after the greeting is already
        // shown.
        assertTrue(host.waitUntil { sent().contains("POST /chat/completions/$id {}") })
        assertTrue(sent().contains("GET /chat/threads/$id"))
    }

    @Test
    fun asksAndReceivesTheStreamedAnswer() {
        askAboutTheAuditPlan()
        // The markdown is rendered: the title's ** and the list's "- " are gone.
        assertEquals("From Minutes March 2026:\n\nBoard minutes, page 2: the audit plan for 2027 was adopted; the external auditor reports in January.", answer().trim())
        assertTrue(texts().contains("What about the audit plan?"))
        val post = sent().single { it.startsWith("POST /chat/threads/${thread().getString("id")}/messages ") }
        // The post is passed as the assertion message, so a failure prints the body that was
        // actually sent.
        assertTrue(post, post.contains("\"message\":{\"content\":\"What about the audit plan?\"}") && post.contains("\"origin\":\"exec\""))
        // Message 1 of the thread is the stored answer that follows the question.
        assertEquals("ai", thread().getJSONArray("messages").getJSONObject(1).getString("role"))
    }

    @Test
    fun regeneratesBrowsesAndCopiesAnAnswer() {
        askAboutTheAuditPlan()
        val first = answer()
        // Regenerating adds a second wording; the arrows then move between the two, and the
        // counter follows.
        click(R.id.refresh)
        assertTrue(host.waitUntil { answer().startsWith("In Minutes March 2026 (wording 2):") })
        val second = answer()
        click(R.id.next_message)
        assertEquals(second, answer())
        assertTrue(texts().contains("2/2"))
        click(R.id.prev_message)
        assertEquals(first, answer())
        assertTrue(texts().contains("1/2"))
        click(R.id.copy_past)
        val clipboard = tabs.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Two posts in total: the question and the regeneration. Browsing and copying send
        // nothing.
        assertEquals(2, sent().count { it.startsWith("POST /chat/threads/") })
    }

    @Test
    fun opensThePageTheAnswerCites() {
        askAboutTheAuditPlan()
        val viewed = "POST log/node_viewed {\"nid\":\"401\"}"
        // Counting earlier views first means that only a new view, caused by the tap, can pass the
        // check below.
        val before = sent().count { it == viewed }
        find(chat()!!, "Page 2")!!.performClick()
        // The assistant closes and the meeting's mini viewer opens the cited document again.
        assertTrue(host.waitUntil { sent().count { it == viewed } > before })
        assertTrue(chat() == null && tabs.supportFragmentManager.findFragmentByTag("mini_pdf_viewer_fragment_tag") != null)
    }

    @Test
    fun ratesAnAnswerUpAndDown() {
        askAboutTheAuditPlan()
        val id = thread().getString("id")
        val mid = thread().getJSONArray("messages").getJSONObject(1).getString("id")
        click(R.id.thumb_up)
        assertTrue(host.waitUntil { ShadowToast.getTextOfLatestToast() == "Thank you for your feedback." })
        // A thumbs-up sends score 1 with an empty category and shows a thank-you toast.
        assertTrue(sent().contains("POST /chat/threads/$id/messages/$mid {\"score\":\"1\",\"category\":\"\"}"))
        click(R.id.thumb_down)
        // A thumbs-down opens a dialog of reasons, which needs time to show.
        host.settle(500)
        assertTrue(host.dialogTexts().containsAll(listOf("Not true", "Not helpful", "Too long", "Too short")))
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        (find(dialog, "Too long")!!.parent as View).findViewById<View>(R.id.checkbox).performClick()
        // a tap on the label lands on its row, the layout's root
        (find(dialog, "Not true")!!.parent.parent.parent as View).performClick()
        find(dialog, "Confirm")!!.performClick()
        assertTrue(host.waitUntil { sent().any { it.startsWith("POST /chat/threads/$id/messages/$mid {\"score\":\"0\"") } })
        // The expected text puts "Too long", ticked first, before "Not true", and each label is
        // followed by a space.
        assertEquals("Too long Not true ", thread().getJSONArray("messages").getJSONObject(1).getJSONObject("feedback").getString("description"))
    }

    @Test
    fun resetsTheConversation() {
        askAboutTheAuditPlan()
        val id = thread().getString("id")
        // Reset deletes the thread on the server, empties its messages, and brings back the
        // greeting without the earlier question.
        click(R.id.dilichat_reset)
        assertTrue(host.waitUntil { texts().contains("Hello Alice, how can I help you?") })
        assertFalse(texts().contains("What about the audit plan?"))
        assertTrue(sent().contains("DELETE /chat/threads/$id"))
        assertEquals(0, thread().getJSONArray("messages").length())
    }
}
