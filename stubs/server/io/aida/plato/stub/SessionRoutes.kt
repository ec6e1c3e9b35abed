package io.aida.plato.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Base64

/**
 * An agenda feature's sessions with their chat posts, questions and polls; reactions, chat posts,
 * questions, question up-votes and poll votes sent to a live session (each stored for the caller and
 * broadcast on its SessionChannel; one up-vote and one poll vote per user); the realtime database
 * sign-in token of the signed-in user.
 */
fun sessionRoutes(server: StubServer) {
    val base = "/organisations/{org}/features/{feature}/sessions/{id}"
    fun session(request: Request) = server.find("sessions", request.params["id"]!!)
        ?.takeIf { it.optString("feature_id") == request.params["feature"] } ?: throw HttpError(404, "no session")
    fun of(name: String, request: Request) = session(request).getString("id").let { id -> server.all(name).filter { it.optString("session_id") == id } }
    server.route("GET", base) { session(it) }
    server.route("GET", "$base/posts") { request -> JSONArray(of("session_posts", request).sortedByDescending { it.optString("created_at") }) }
    server.route("GET", "$base/questions") { request -> JSONArray(of("session_questions", request).sortedByDescending { it.optInt("up_votes") }) }
    server.route("GET", "$base/polls") { request -> JSONArray(of("session_polls", request)) }
    /** Broadcasts item to session id's channel as message kind k, as the screen reads it ("d" the item), and answers with it. */
    fun broadcast(id: String, k: String, item: JSONObject) =
        item.also { server.cable.broadcast("SessionChannel", { c -> c.optString("session_id") == id }, JSONObject().put("k", k).put("d", it)) }
    /** Stores the caller's vote on item in collection name; a second one is refused. */
    fun vote(name: String, item: JSONObject, request: Request): JSONObject {
        val user = server.userOf(request).getString("id")
        if (server.all(name).any { it.getString("item_id") == item.getString("id") && it.getString("user_id") == user }) throw HttpError(422, "already voted")
        return JSONObject().put("item_id", item.getString("id")).put("user_id", user).also { server.collection(name).put(it) }
    }
    server.route("POST", "$base/posts") { request ->
        val user = server.userOf(request)
        val id = session(request).getString("id")
        val post = JSONObject().put("id", "sp" + (server.collection("session_posts").length() + 1)).put("session_id", id)
            .put("feature_id", request.params["feature"]).put("description", request.body.getString("description"))
            .put("author", JSONObject().put("id", user.getString("id")).put("name", user.optString("name"))).put("created_at", Instant.now().toString())
        server.collection("session_posts").put(post)
        broadcast(id, "c", post)
    }
    server.route("POST", "$base/questions") { request ->
        val user = server.userOf(request).getString("id")
        val id = session(request).getString("id")
        val question = JSONObject().put("id", "q" + (server.collection("session_questions").length() + 1)).put("session_id", id)
            .put("text", request.body.getString("text")).put("up_votes", 0).put("user_id", user)
        server.collection("session_questions").put(question)
        broadcast(id, "q", question)
    }
    server.route("POST", "$base/questions/{question}/up_votes") { request ->
        val question = of("session_questions", request).firstOrNull { it.getString("id") == request.params["question"] } ?: throw HttpError(404, "no question")
        vote("session_question_votes", question, request)
        broadcast(question.getString("session_id"), "q", question.put("up_votes", question.optInt("up_votes") + 1))
    }
    server.route("POST", "/organisations/{org}/features/{feature}/polls/{id}/votes") { request ->
        val poll = server.find("session_polls", request.params["id"]!!) ?: throw HttpError(404, "no poll")
        val index = request.body.getInt("option")
        val option = poll.getJSONArray("options").getJSONObject(index)
        vote("session_poll_votes", poll, request).put("option", index)
        option.put("votes", option.optInt("votes") + 1)
        broadcast(poll.getString("session_id"), "p", poll)
    }
    server.route("POST", "$base/reactions") { request ->
        val user = server.userOf(request).getString("id")
        val id = session(request).getString("id")
        val type = request.body.getString("type")
        server.collection("session_reactions").put(JSONObject().put("session_id", id).put("user_id", user).put("type", type))
        server.cable.broadcast("SessionChannel", { it.optString("session_id") == id }, JSONObject().put("k", "e").put("t", type).put("u", user))
        JSONObject()
    }
    server.route("GET", "/organisations/{org}/firebase_token") { request ->
        val now = Instant.now().epochSecond
        val claims = JSONObject().put("uid", server.userOf(request).getString("id")).put("iat", now).put("exp", now + 3600)
            .put("aud", "https://identitytoolkit.googleapis.com/google.identity.identitytoolkit.v1.IdentityToolkit")
        val encode = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
        // Unlike a Firebase custom token, which is signed with RS256 by a service account and
        // names that account in its iss and sub claims, this token is unsigned (alg none, empty
        // signature part) and has neither claim.
        JSONObject().put("token", encode(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(claims) + ".")
    }
    // Signed-in users subscribe to a known session's channel; the server alone broadcasts on it.
    server.channels["SessionChannel"] = { _, params -> server.find("sessions", params.optString("session_id")) != null }
}
