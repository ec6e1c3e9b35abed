/*
 * Drives ConversationModalActivity against the stub server, signed in as u1. The tests cover
 * opening a chat, retrying a missing one, sending, live delivery over the ConversationChannel
 * cable, creating a chat with its first message, paging and the settings screen. JUnit builds a
 * new instance for every test, so the field initialiser resets the server each time. Every opened
 * controller is kept so that tearDown can destroy it. tearDown then waits until no
 * ConversationChannel subscription is left, so none leaks into the next test.
 */
package io.aida.plato.activities.chats

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import io.aida.plato.TestSupport
import io.aida.plato.TestSupport.waitFor
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.components.chatkit.messages.MessagesList
import io.aida.plato.stub.postMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Runs once per test method, because JUnit creates a new ChatTest instance for each one.
     */
    private val server = TestSupport.setUp()
    /**
     * Passed as the "conversation" extra. u1 is the signed-in user, so the screen title is
     * expected to be u2's name.
     */
    private val c1 = """{"id":"c1","users":[{"id":"u1","name":"Asha Rao"},{"id":"u2","name":"Ben Okafor"}]}"""
    private val controllers = ArrayList<ActivityController<ConversationModalActivity>>()

    @After
    fun tearDown() {
        // Controllers that a test already removed and destroyed are not in the list, so each one
        // is destroyed only once.
        controllers.forEach { it.pause().stop().destroy() }
        waitFor { server.cable.subscribers("ConversationChannel") { true } == 0 }
    }

    private fun open(vararg extras: Pair<String, String>): ConversationModalActivity {
        val intent = Intent(TestSupport.context, ConversationModalActivity::class.java).putExtra("level", TestSupport.LEVEL)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() runs create, start, resume and visible before the activity is returned.
        return Robolectric.buildActivity(ConversationModalActivity::class.java, intent).setup().also { controllers.add(it) }.get()
    }

    private val ConversationModalActivity.chat get() = supportFragmentManager.findFragmentById(R.id.modal_container) as ConversationFragment
    private fun ConversationModalActivity.title() = findViewById<TextView>(R.id.modal_title).text.toString()
    /**
     * Sends through the same click a user makes, so any check the send button performs on the text
     * also runs here.
     */
    private fun ConversationModalActivity.send(text: String) {
        findViewById<EditText>(R.id.text).setText(text)
        findViewById<View>(R.id.send).performClick()
    }
    /**
     * Reads the server's stored rows, which are independent of what the adapter shows.
     */
    private fun messagesOf(id: String) = server.all("chat_messages").filter { it.getString("conversation_id") == id }
    /**
     * Requires exactly one matching subscriber. A second subscription to the same conversation
     * would keep the count at 2 and time out.
     */
    private fun subscribed(id: String) = waitFor { server.cable.subscribers("ConversationChannel") { it.optString("conversation_id") == id } == 1 }
    private fun postAs(userId: String, id: String, body: String) =
        synchronized(server) { postMessage(server, server.find("conversations", id)!!, server.find("users", userId)!!, body) }

    @Test
    fun opensByJsonOrByIdAndRetriesAMiss() {
        val activity = open("conversation" to c1)
        // The conversation holds 3 stored messages. messages[0] is the newest, as later tests show
        // by finding a just-sent message there.
        waitFor { activity.chat.messagesAdapter?.itemCount == 3 && activity.title() == "Ben Okafor" }
        assertEquals("Great, see you at the keynote.", activity.chat.messages[0].text)

        // c9 does not exist on the server yet, so loading it fails and the retry overlay appears.
        val missing = open("conversation_id" to "c9", "name" to "Ben Okafor")
        waitFor { missing.findViewById<View>(R.id.retry_overlay).visibility == View.VISIBLE }
        // The conversation is created only now, so the retry click is what loads it and finds the
        // single posted message.
        synchronized(server) { server.collection("conversations").put(JSONObject().put("id", "c9").put("user_ids", JSONArray(listOf("u1", "u2")))) }
        postAs("u2", "c9", "Found you")
        missing.findViewById<View>(R.id.retry).performClick()
        waitFor { missing.chat.messagesAdapter?.itemCount == 1 && missing.findViewById<View>(R.id.container).visibility == View.VISIBLE }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.retry_overlay).visibility)
    }

    @Test
    fun sendsAMessageOnceAndWarnsOnAnEmptyOne() {
        val activity = open("conversation_id" to "c1", "conversation" to c1)
        waitFor { activity.chat.messagesAdapter?.itemCount == 3 }
        // Whitespace-only text counts as empty: it shows the translated error toast and adds
        // nothing. The count still reaches exactly 4 after the next send.
        activity.send("  ")
        assertEquals(LocalizedStrings(activity, TestSupport.level).translate("chat.message.no_message_error"), ShadowToast.getTextOfLatestToast())
        activity.send("Hello Ben")
        // A second click right after the send must not post again. The server-side check at the
        // end counts exactly two new rows.
        activity.findViewById<View>(R.id.send).performClick()
        waitFor { activity.chat.messagesAdapter?.itemCount == 4 }
        assertEquals("Hello Ben", activity.chat.messages[0].text)
        assertEquals("", activity.findViewById<EditText>(R.id.text).text.toString())
        activity.send("Again")
        waitFor { activity.chat.messages[0].text == "Again" }
        // drop(3) skips the 3 stored messages, leaving only what this test sent.
        assertEquals(listOf("Hello Ben", "Again"), messagesOf("c1").drop(3).map { it.getString("body") })
    }

    @Test
    fun receivesMessagesLiveButNotOwnOnesTwice() {
        val activity = open("conversation_id" to "c1", "conversation" to c1)
        waitFor { activity.chat.messagesAdapter?.itemCount == 3 }
        subscribed("c1")
        // The own message also comes back over the cable, yet the count must go 3 → 4 → 5 and
        // never reach 6.
        activity.send("Mine")
        waitFor { activity.chat.messagesAdapter?.itemCount == 4 }
        postAs("u2", "c1", "Live from Ben")
        waitFor { activity.chat.messagesAdapter?.itemCount == 5 }
        assertEquals(listOf("Live from Ben", "Mine"), activity.chat.messages.take(2).map { it.text })
    }

    @Test
    fun startsANewChatWithTheFirstMessage() {
        // Replaces both collections with empty arrays, so the first send must create the
        // conversation.
        synchronized(server) { server.db.put("conversations", JSONArray()).put("chat_messages", JSONArray()) }
        val activity = open("to_id" to "u2", "name" to "Ben Okafor")
        // With only to_id and name, the title comes straight from the name extra, before any
        // request.
        assertEquals("Ben Okafor", activity.title())
        activity.send("Hi Ben")
        waitFor { activity.chat.messagesAdapter?.itemCount == 1 }
        // single() fails if the first message created zero conversations or more than one.
        val id = server.all("conversations").single().getString("id")
        assertEquals(listOf("Hi Ben"), messagesOf(id).map { it.getString("body") })
        subscribed(id)
        postAs("u2", id, "Hi Asha")
        waitFor { activity.chat.messagesAdapter?.itemCount == 2 }
        activity.send("Second")
        waitFor { activity.chat.messagesAdapter?.itemCount == 3 }
        // Later sends reuse the conversation created by the first one.
        assertEquals(1, server.all("conversations").size)
    }

    @Test
    fun aNewChatPausedBeforeItsFirstReplySubscribesOnceOnReturn() {
        synchronized(server) { server.db.put("conversations", JSONArray()).put("chat_messages", JSONArray()) }
        val activity = open("to_id" to "u2", "name" to "Ben Okafor")
        // The send goes out and the screen pauses while the server holds its reply, so the
        // conversation id arrives only after the pause.
        synchronized(server) { activity.send("Hi Ben"); controllers[0].pause() }
        waitFor { activity.chat.messagesAdapter?.itemCount == 1 }
        controllers[0].resume()
        subscribed(server.all("conversations").single().getString("id"))
        // Removed from controllers so that tearDown does not destroy it a second time.
        controllers.removeAt(0).pause().stop().destroy()
        waitFor { server.cable.subscribers("ConversationChannel") { true } == 0 }
    }

    @Test
    fun loadsOlderMessagesWhenTheListAsksForMoreAndScrollsToANewOne() {
        // 25 extra messages give 28 in all. The first page shows 20, and scrolling to the end
        // loads the remaining 8.
        synchronized(server) { (1..25).forEach { postMessage(server, server.find("conversations", "c1")!!, server.find("users", "u2")!!, "Note $it") } }
        val activity = open("conversation_id" to "c1", "conversation" to c1)
        waitFor { activity.chat.messagesAdapter?.itemCount == 20 }
        val list = activity.findViewById<MessagesList>(R.id.list)
        list.scrollBy(0, 100000)
        waitFor { activity.chat.messagesAdapter?.itemCount == 28 }
        // The last item is the oldest stored message, so the older page is appended below the
        // newer ones.
        assertEquals("Hi Asha, are you at the summit?", activity.chat.messages.last().text)
        assertEquals(28, activity.chat.messages.size)

        activity.send("Back on top")
        waitFor { activity.chat.messages[0].text == "Back on top" }
        // Lets the scroll to the new message run before the first visible position is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun opensTheSettingsAndResubscribesOnClose() {
        val activity = open("conversation_id" to "c1", "conversation" to c1)
        val settings = activity.findViewById<View>(R.id.modal_settings)
        assertEquals(View.VISIBLE, settings.visibility)
        settings.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ConversationSettingsModalActivity::class.java.name, intent.component!!.className)
        val opened = Robolectric.buildActivity(ConversationSettingsModalActivity::class.java, intent).setup().get()
        assertEquals("Ben Okafor", opened.findViewById<TextView>(R.id.modal_title).text.toString())

        controllers.removeAt(0).pause().stop().destroy()
        // Closing the chat leaves the conversation's subscriber_ids holding only the signed-in
        // user.
        waitFor { server.find("conversations", "c1")!!.optJSONArray("subscriber_ids")?.toString() == """["u1"]""" }
    }
}
