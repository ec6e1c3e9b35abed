/*
 * Per-feature clients for a session's data. Each class holds an ApiClient for the level and builds
 * paths under the feature id, with the session id passed per call or fixed at construction. List
 * replies go through items, which turns the JSON array into models, and single replies are parsed
 * straight into a model; SessionsService instead hands raw JSON to its callbacks. PosthogService
 * keeps captured events in one list that all its instances share.
 */
package io.aida.plato.services

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.data.parsed
import io.aida.plato.models.Poll
import io.aida.plato.models.Polls
import io.aida.plato.models.Post
import io.aida.plato.models.Posts
import io.aida.plato.models.SessionQuestion
import io.aida.plato.models.SessionQuestions
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/** An agenda feature's sessions: one session's JSON, and the reactions sent while it is live. */
class SessionsService(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)

    /**
     * The callback gets the session's raw JSON string, leaving parsing to the caller.
     */
    fun getItem(id: String, callback: DataCallback<String>) = api.get("/features/$featureId/sessions/$id", callback)

    fun sendReaction(sessionId: String, type: String, callback: DataCallback<String>) =
        api.post("/features/$featureId/sessions/$sessionId/reactions", JSONObject().put("type", type), callback)
}

/** A session's chat posts, newest first; the signed-in user's new post. */
class PostsService(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)

    /**
     * items throws on a reply that is not an array of objects.
     */
    fun getSessionPosts(sessionId: String, callback: DataCallback<Posts>) =
        api.get("/features/$featureId/sessions/$sessionId/posts", parsed(callback) { Posts(items(it, ::Post)) })

    fun createSessionPost(sessionId: String, description: String, callback: DataCallback<Post>) =
        api.post("/features/$featureId/sessions/$sessionId/posts", JSONObject().put("description", description), parsed(callback) { Post(JSONObject(it)) })
}

/** A session's polls; the signed-in user's vote for one option (by its index), which answers with the poll. */
class PollsService(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)

    fun getPolls(sessionId: String, callback: DataCallback<Polls>) =
        api.get("/features/$featureId/sessions/$sessionId/polls", parsed(callback) { Polls(items(it, ::Poll)) })

    /**
     * The option's index is sent as a JSON number, and the path names only the poll, not the
     * session; the reply is parsed as the poll as it stands after the vote.
     */
    fun vote(pollId: String, option: Int, callback: DataCallback<Poll>) =
        api.post("/features/$featureId/polls/$pollId/votes", JSONObject().put("option", option), parsed(callback) { Poll(JSONObject(it)) })
}

/** A session's Q&A questions; the signed-in user's new question. */
class SessionQuestionsService(context: Context, private val featureId: String, private val sessionId: String, level: Level) {
    /**
     * sessionId is fixed per instance, so one instance serves one session's questions.
     */
    private val api = ApiClient(context, level)

    fun getQuestions(callback: DataCallback<SessionQuestions>) =
        api.get("/features/$featureId/sessions/$sessionId/questions", parsed(callback) { SessionQuestions(items(it, ::SessionQuestion)) })

    fun createQuestion(text: String, callback: DataCallback<SessionQuestion>) =
        api.post("/features/$featureId/sessions/$sessionId/questions", JSONObject().put("text", text), parsed(callback) { SessionQuestion(JSONObject(it)) })
}

/** The signed-in user's up-vote on a session's question, which answers with the question. */
class SessionQuestionsUpVotesService(context: Context, level: Level, private val featureId: String, private val sessionId: String) {
    /**
     * featureId comes before sessionId; both are strings, so swapping them still compiles but
     * builds a different path.
     */
    private val api = ApiClient(context, level)

    fun upVote(questionId: String, callback: DataCallback<SessionQuestion>) =
        api.post("/features/$featureId/sessions/$sessionId/questions/$questionId/up_votes", JSONObject(), parsed(callback) { SessionQuestion(JSONObject(it)) })
}

/** The live session and its chat: the screen gets both over the session channel and the realtime database. */
class LiveSessionService(context: Context, featureId: String, level: Level)

class LiveChatService(context: Context, featureId: String, level: Level)

/** Stand-in for the PostHog analytics client: captured events go to the log and a local list. */
class PosthogService(context: Context, level: Level) {
    /**
     * Only the event goes into the list; the screen appears only in the debug log.
     */
    fun capture(screen: String, event: String) {
        Timber.d("capture %s %s", screen, event)
        // Adds under the list's own lock, so readers that also lock on captured see a consistent
        // list.
        synchronized(captured) { captured.add(event) }
    }

    companion object {
        /**
         * Held in the companion, so all instances share it for the life of the process; nothing
         * here removes entries.
         */
        val captured = ArrayList<String>()
    }
}

/**
 * Builds one model per array element in order; an element that is not an object makes
 * getJSONObject throw.
 */
private fun <T> items(json: String, create: (JSONObject) -> T) = JSONArray(json).let { a -> List(a.length()) { create(a.getJSONObject(it)) } }
