/*
 * Conversation API calls. Every fetched conversation goes into a map that all instances share, so
 * getConversationById finds any conversation that getConversation or conversations has returned.
 * conversations sends its own request and waits on the calling thread, while the rest use
 * ApiClient callbacks.
 */
package io.aida.plato.services

import android.content.Context
import io.aida.plato.AppConfig
import io.aida.plato.AppSession
import io.aida.plato.Level
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.data.parsed
import io.aida.plato.models.ConnectMessage
import io.aida.plato.models.Conversation
import io.aida.plato.models.ConversationResponse
import io.aida.plato.models.MessageList
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The signed-in user's conversations and their messages; conversations fetched are kept for lookups by id. */
class ConversationService(private val context: Context, private val level: Level) {
    private val api = ApiClient(context, level)

    /**
     * Returns null until a fetch has stored the id; entries are only ever added or replaced, so
     * each one stays as it was last fetched.
     */
    fun getConversationById(id: String): Conversation? = cache[id]

    fun getConversation(callback: DataCallback<ConversationResponse>) = api.get("/conversations", parsed(callback) { remember(JSONArray(it)) })

    /** The conversations fetched at once (waiting off the main thread), for a lookup in a click; empty on failure. */
    fun conversations(): ConversationResponse = remember(JSONArray(try {
        // The request runs on the shared pool while get waits up to 10 seconds; a timeout or a
        // failed connection or read ends in the catch and yields an empty array.
        executor.submit<String> {
            // The path and the Authorization header are set here directly from AppConfig, the
            // organisation id and the session token, not by ApiClient.
            val connection = URL(AppConfig.apiUrl + "/organisations/" + level.organisationId + "/conversations").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Token " + AppSession.getToken(context, level))
            connection.inputStream.bufferedReader().use { it.readText() }
        }.get(10, TimeUnit.SECONDS)
    } catch (e: Exception) {
        "[]"
    }))

    /** Newest first; before/after are message ids bounding the page ("" for none). */
    fun loadMessages(conversation: Conversation, before: String, after: String, callback: DataCallback<MessageList>) =
        api.get("/conversations/" + conversation.id + "/messages?before=" + URLEncoder.encode(before, "UTF-8") + "&after=" + URLEncoder.encode(after, "UTF-8"),
            parsed(callback) { MessageList(JSONArray(it)) })

    /** Sends the first message to a user; the reply is the conversation's JSON. */
    fun sendQueuedMessage(body: String, toId: String, callback: DataCallback<String>) =
        api.post("/queued_messages", JSONObject().put("to_id", toId).put("body", body), callback)

    /**
     * Needs an existing conversation, and hands the caller a parsed ConnectMessage where
     * sendQueuedMessage gives raw JSON.
     */
    fun sendMessage(body: String, conversation: Conversation, callback: DataCallback<ConnectMessage>) =
        api.post("/conversations/" + conversation.id + "/messages", JSONObject().put("body", body), parsed(callback) { ConnectMessage(JSONObject(it)) })

    /** Asks to be notified of the conversation's new messages again (the screen no longer shows them). */
    fun subscribe(conversationId: String) = api.post("/conversations/$conversationId/subscribe", JSONObject(), DataCallback { })

    /**
     * A later fetch replaces entries that share an id; a conversation without an id makes id!!
     * throw partway through the loop.
     */
    private fun remember(json: JSONArray) = ConversationResponse(json).also { list -> list.forEach { cache[it.id!!] = it } }

    companion object {
        private val cache = HashMap<String, Conversation>()
        private val executor = Executors.newCachedThreadPool()
    }
}
