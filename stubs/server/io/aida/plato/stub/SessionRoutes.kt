package io.aida.plato.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Base64

/**
 * An agenda feature's sessions with their chat posts, questions and polls; reactions sent to a live
 * session (broadcast on its SessionChannel); the realtime database sign-in token of the signed-in user.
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
        JSONObject().put("token", encode(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(claims) + ".")
    }
    // Signed-in users subscribe to a known session's channel; the server alone broadcasts on it.
    server.channels["SessionChannel"] = { _, params -> server.find("sessions", params.optString("session_id")) != null }
}
