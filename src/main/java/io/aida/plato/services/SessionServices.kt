package io.aida.plato.services

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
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

    fun getItem(id: String, callback: DataCallback<String>) = api.get("/features/$featureId/sessions/$id", callback)

    fun sendReaction(sessionId: String, type: String, callback: DataCallback<String>) =
        api.post("/features/$featureId/sessions/$sessionId/reactions", JSONObject().put("type", type), callback)
}

/** A session's chat posts, newest first. */
class PostsService(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)

    fun getSessionPosts(sessionId: String, callback: DataCallback<Posts>) =
        api.get("/features/$featureId/sessions/$sessionId/posts", parsed(callback) { Posts(items(it, ::Post)) })
}

/** A session's polls. */
class PollsService(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)

    fun getPolls(sessionId: String, callback: DataCallback<Polls>) =
        api.get("/features/$featureId/sessions/$sessionId/polls", parsed(callback) { Polls(items(it, ::Poll)) })
}

/** A session's Q&A questions. */
class SessionQuestionsService(context: Context, private val featureId: String, private val sessionId: String, level: Level) {
    private val api = ApiClient(context, level)

    fun getQuestions(callback: DataCallback<SessionQuestions>) =
        api.get("/features/$featureId/sessions/$sessionId/questions", parsed(callback) { SessionQuestions(items(it, ::SessionQuestion)) })
}

/** Up-votes on a session's questions (nothing on this screen votes yet). */
class SessionQuestionsUpVotesService(context: Context, level: Level, featureId: String, sessionId: String)

/** The live session and its chat: the screen gets both over the session channel and the realtime database. */
class LiveSessionService(context: Context, featureId: String, level: Level)

class LiveChatService(context: Context, featureId: String, level: Level)

/** Stand-in for the PostHog analytics client: captured events go to the log and a local list. */
class PosthogService(context: Context, level: Level) {
    fun capture(screen: String, event: String) {
        Timber.d("capture %s %s", screen, event)
        synchronized(captured) { captured.add(event) }
    }

    companion object {
        val captured = ArrayList<String>()
    }
}

private fun <T> items(json: String, create: (JSONObject) -> T) = JSONArray(json).let { a -> List(a.length()) { create(a.getJSONObject(it)) } }

private fun <T> parsed(callback: DataCallback<T>, parse: (String) -> T) = object : DataCallback<String> {
    override fun onSuccess(data: String) = callback.onSuccess(parse(data))
    override fun onError(errors: List<String>) = callback.onError(errors)
}
