/*
 * Reads a feature's post together with its author and counts.
 */
package io.aida.plato.models

import org.json.JSONObject
import java.time.Instant

/** A feature's post: its source, time, counts and votes. */
class Post(json: JSONObject) : TimelineItem(json) {
    val sourceId get() = string("source_id")
    val sourceName get() = string("source_name")
    /**
     * Throws unless created_at holds ISO-8601 instant text.
     */
    val createdTime: Instant get() = Instant.parse(string("created_at"))
    val upvoteCount get() = int("upvote_count")
    fun author() = User(obj("author") ?: JSONObject())
    /**
     * JvmName keeps this getter from clashing on the JVM with the inherited getCommentsCount
     * function.
     */
    val commentsCount: Int? @JvmName("commentsCountValue") get() = getCommentsCount()
    override fun typeName() = FEATURE

    companion object {
        const val FEATURE = "feature"
        fun getType() = FEATURE
        fun getTypeName() = FEATURE
    }
}
