package io.aida.plato.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Timeline posts with their counts, and the comments and likes of each kind of item (feature post,
 * forum, poll, content), and a post's up and down votes (one per user).
 */
fun postRoutes(server: StubServer) {
    val org = "/organisations/{org}"
    val paths = mapOf("feature" to "$org/features/{feature}/items/{id}", "forum" to "$org/forum/items/{id}",
        "poll" to "$org/features/{feature}/polls/{id}", "content" to "$org/features/{feature}/contents/{id}")
    fun post(request: Request) = server.find("timeline_posts", request.params["id"]!!)
    fun of(name: String, type: String, id: String) = server.all(name).filter { it.getString("identity") == id && it.getString("type") == type }
    /** The item (a feature's post, or for other kinds just its id) with its counts. */
    fun counted(item: JSONObject, type: String = "feature"): JSONObject {
        val id = item.getString("id")
        return JSONObject(item.toString()).put("comments_count", of("post_comments", type, id).size).put("likes_count", of("post_likes", type, id).size)
            .put("upvote_count", server.all("post_votes").count { it.getString("item_id") == id && it.getInt("value") == 1 })
    }
    fun vote(request: Request, value: Int, cast: Boolean): JSONObject {
        val user = server.userOf(request).getString("id")
        val post = post(request) ?: throw HttpError(404, "no post")
        val votes = server.collection("post_votes")
        for (i in votes.length() - 1 downTo 0) {
            val vote = votes.getJSONObject(i)
            if (vote.getString("item_id") == post.getString("id") && vote.getString("user_id") == user && (cast || vote.getInt("value") == value)) votes.remove(i)
        }
        if (cast) votes.put(JSONObject().put("item_id", post.getString("id")).put("user_id", user).put("value", value))
        return counted(post)
    }

    server.route("GET", paths["feature"]!!) { request -> counted(post(request) ?: throw HttpError(404, "no post")) }
    paths.forEach { (type, path) ->
        server.route("GET", "$path/comments") { request -> JSONArray(of("post_comments", type, request.params["id"]!!)) }
        server.route("POST", "$path/comments") { request ->
            val user = server.userOf(request)
            val text = request.body.optString("text").trim()
            if (text.isEmpty()) throw HttpError(422, "text is empty")
            val comment = JSONObject().put("id", "c" + (server.collection("post_comments").length() + 1)).put("type", type)
                .put("identity", request.params["id"]).put("text", text).put("user_id", user.getString("id"))
                .put("user_name", user.optString("name"))
            server.collection("post_comments").put(comment)
            counted((if (type == "feature") post(request) else null) ?: JSONObject().put("id", request.params["id"]), type)
        }
        server.route("GET", "$path/likes") { request ->
            JSONArray(of("post_likes", type, request.params["id"]!!).mapNotNull { server.find("users", it.getString("user_id")) })
        }
    }
    for ((kind, value) in listOf("upvotes" to 1, "downvotes" to -1)) {
        server.route("POST", paths["feature"] + "/$kind") { request -> vote(request, value, true) }
        server.route("DELETE", paths["feature"] + "/$kind") { request -> vote(request, value, false) }
    }
}
