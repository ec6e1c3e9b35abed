// Stand-in for the server's chat: the signed-in user's conversations, their messages (newest first, a page at a
// time), first messages to a user, and the ConversationChannel that carries each new message to the conversation's
// subscribers.
package io.aida.plato.stub

import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 20

fun chatRoutes(server: StubServer) {
    fun conversationOf(request: Request): Pair<JSONObject, JSONObject> {
        val user = server.userOf(request)
        val conversation = server.find("conversations", request.params["id"]!!)?.takeIf { user.getString("id") in ids(it) }
        return user to (conversation ?: throw HttpError(404, "no conversation"))
    }
    server.route("GET", "/organisations/{org}/conversations") { request ->
        val user = server.userOf(request)
        JSONArray(server.all("conversations").filter { user.getString("id") in ids(it) }.map { view(server, it) })
    }
    server.route("GET", "/organisations/{org}/conversations/{id}/messages") { request ->
        val id = conversationOf(request).second.getString("id")
        var list = server.all("chat_messages").filter { it.getString("conversation_id") == id }.reversed()
        request.query["before"]?.takeIf { it.isNotEmpty() }?.let { before -> list = list.dropWhile { it.getString("id") != before }.drop(1) }
        JSONArray(list.take(PAGE))
    }
    server.route("POST", "/organisations/{org}/conversations/{id}/messages") { request ->
        val (user, conversation) = conversationOf(request)
        postMessage(server, conversation, user, request.body.optString("body"))
    }
    server.route("POST", "/organisations/{org}/queued_messages") { request ->
        val user = server.userOf(request)
        val to = server.find("users", request.body.optString("to_id")) ?: throw HttpError(404, "no user")
        val pair = setOf(user.getString("id"), to.getString("id"))
        val conversations = server.collection("conversations")
        val conversation = server.all("conversations").firstOrNull { ids(it).toSet() == pair }
            ?: JSONObject().put("id", "c" + (conversations.length() + 1)).put("user_ids", JSONArray(pair)).also { conversations.put(it) }
        postMessage(server, conversation, user, request.body.optString("body"))
        view(server, conversation)
    }
    server.route("POST", "/organisations/{org}/conversations/{id}/subscribe") { request ->
        val (user, conversation) = conversationOf(request)
        conversation.put("subscriber_ids", JSONArray((ids(conversation, "subscriber_ids") + user.getString("id")).distinct()))
    }
    server.channels["ConversationChannel"] = { user, params ->
        server.find("conversations", params.optString("conversation_id"))?.let { user.getString("id") in ids(it) } ?: false
    }
}

private fun ids(conversation: JSONObject, key: String = "user_ids"): List<String> =
    conversation.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()

/** A conversation as the app reads it: with its users' ids and names. */
private fun view(server: StubServer, conversation: JSONObject) = JSONObject(conversation.toString())
    .put("users", JSONArray(ids(conversation).map { JSONObject().put("id", it).put("name", server.find("users", it)?.optString("name")) }))

/** Adds user's message to the conversation and sends it, as JSON text, to the conversation's channel subscribers. */
fun postMessage(server: StubServer, conversation: JSONObject, user: JSONObject, body: String): JSONObject {
    if (body.isBlank()) throw HttpError(422, "empty message")
    val messages = server.collection("chat_messages")
    val message = JSONObject().put("id", "m" + (messages.length() + 1)).put("conversation_id", conversation.getString("id"))
        .put("user_id", user.getString("id")).put("user_name", user.optString("name")).put("body", body)
    messages.put(message)
    server.cable.broadcast("ConversationChannel", { it.optString("conversation_id") == conversation.getString("id") }, message.toString())
    return message
}
