/*
 * Reads an item's comments and the comment events that each wrap the comment they report.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** An item's comments, oldest first. */
class CommentList(json: JSONArray) : ModelList<Comment>(json, ::Comment)

class Comment(json: JSONObject) : BaseModel(json) {
    val text get() = string("text")
    val userName get() = string("user_name")
}

/** A comment posted or changed elsewhere, for the lists that show its item. */
class CommentEvent(json: JSONObject) : BaseModel(json) {
    /**
     * A missing "comment" object gives a Comment built from an empty object.
     */
    val comment get() = Comment(obj("comment") ?: JSONObject())

    companion object {
        const val POSTED = "comment"
        fun getType() = POSTED
    }
}
