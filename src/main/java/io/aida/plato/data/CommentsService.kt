/*
 * Subclasses supply only path, which is the item's address for one kind of item. The shared
 * methods add "/comments" or "/likes" to it and parse the reply. Each service owns its own
 * ApiClient bound to the level.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.models.CommentList
import io.aida.plato.models.CommentSettings
import io.aida.plato.utils.json.JsonParser
import org.json.JSONObject

/** An item's comments and likes on the server; each kind of item has its own path. */
abstract class CommentsService(context: Context, level: Level) {
    protected val api = ApiClient(context, level)

    protected abstract fun path(identity: String): String

    fun fetchComments(identity: String, callback: DataCallback<CommentList>) =
        api.get(path(identity) + "/comments", parsed(callback) { CommentList(JsonParser.parseArray(it)) })

    /**
     * Makes the same request as fetchComments.
     */
    fun getComments(identity: String, callback: DataCallback<CommentList>) = fetchComments(identity, callback)

    /** Replies with the commented item's JSON. */
    fun postComment(identity: String, text: String, callback: DataCallback<String>) =
        api.post(path(identity) + "/comments", JSONObject().put("text", text), callback)

    /** The users who liked the item. */
    fun getSettings(identity: String, callback: DataCallback<CommentSettings>) =
        api.get(path(identity) + "/likes", parsed(callback) { CommentSettings(JsonParser.parseArray(it)) })
}

class FeatureCommentsService(context: Context, level: Level, private val featureId: String) : CommentsService(context, level) {
    /**
     * With feature f1 and item 9, comments go to "/features/f1/items/9/comments".
     */
    override fun path(identity: String) = "/features/$featureId/items/$identity"

    /**
     * Uses the item path with no suffix, so the reply is the item itself, unparsed.
     */
    fun fetchItem(itemId: String, callback: DataCallback<String>) = api.get(path(itemId), callback)
}

class ForumCommentsService(context: Context, level: Level) : CommentsService(context, level) {
    /**
     * Forum items have no feature id in their path.
     */
    override fun path(identity: String) = "/forum/items/$identity"
}

class PollCommentsService(context: Context, level: Level, private val featureId: String) : CommentsService(context, level) {
    /**
     * Polls and contents differ from feature items only in this path segment.
     */
    override fun path(identity: String) = "/features/$featureId/polls/$identity"
}

class ContentCommentsService(context: Context, level: Level, private val featureId: String) : CommentsService(context, level) {
    override fun path(identity: String) = "/features/$featureId/contents/$identity"
}
