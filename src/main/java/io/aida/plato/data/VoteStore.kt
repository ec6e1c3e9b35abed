/*
 * Votes live in one preferences file as a JSON object per key, mapping each item id to its vote
 * JSON. find, save and remove edit that object on the device, while create and delete only talk to
 * the server. The two stay separate: the server calls never touch the stored votes.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.AppSession
import io.aida.plato.Level
import io.aida.plato.models.DownVote
import io.aida.plato.models.Post
import io.aida.plato.models.UpVote
import io.aida.plato.models.Vote
import org.json.JSONObject

/**
 * The signed-in user's votes of one kind on a feature's items: kept on the device by item id, cast
 * (create) and withdrawn (delete) on the server, which replies with the item.
 */
open class VoteStore<T : Vote>(private val context: Context, private val level: Level, private val featureId: String?,
                               private val kind: String, private val make: (JSONObject) -> T) {
    private val prefs = context.getSharedPreferences("votes", Context.MODE_PRIVATE)
    /**
     * Recomputed on every use from the signed-in user, giving keys such as "org1.u7.f2.upvotes",
     * so each user and kind has its own set.
     */
    private val key get() = "${level.organisationId}.${AppSession.getUserId(context, level)}.$featureId.$kind"

    /**
     * Starts from "{}" when nothing is stored yet.
     */
    private fun votes() = JSONObject(prefs.getString(key, "{}")!!)

    private fun write(votes: JSONObject, commit: Boolean) {
        val editor = prefs.edit().putString(key, votes.toString())
        if (commit) editor.commit() else editor.apply()
    }

    fun find(itemId: String?): T? = votes().optJSONObject(itemId ?: "")?.let(make)

    /**
     * Reads, updates and rewrites the whole object; an existing vote for the same item is
     * replaced.
     */
    fun save(vote: T, commit: Boolean) = write(votes().put(vote.itemId, JSONObject(vote.toString())), commit)

    /**
     * Removal is always committed.
     */
    fun remove(vote: T) = write(votes().apply { remove(vote.itemId) }, true)

    fun create(post: Post, callback: DataCallback<String>) = ApiClient(context, level).post(path(post), JSONObject(), callback)

    fun delete(post: Post, callback: DataCallback<String>) = ApiClient(context, level).delete(path(post), callback)

    /**
     * Item 11 in feature f2 gives "/features/f2/items/11/upvotes".
     */
    private fun path(post: Post) = "/features/$featureId/items/${post.id}/$kind"
}

class UpVoteStore(context: Context, level: Level, featureId: String?) : VoteStore<UpVote>(context, level, featureId, "upvotes", ::UpVote)

class DownVoteStore(context: Context, level: Level, featureId: String?) : VoteStore<DownVote>(context, level, featureId, "downvotes", ::DownVote)
