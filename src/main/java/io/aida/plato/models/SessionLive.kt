/*
 * Reads live-session data: who is watching, the Q&A questions and the polls. These are kept in
 * lists that update entries in place by id. Equality comes from BaseModel, so indexOf finds an
 * entry with the same id even when its contents have changed.
 */
package io.aida.plato.models

import org.json.JSONObject
import java.time.ZonedDateTime

/** A session that is live now: its id and when it started. */
class LiveSession(json: JSONObject) : BaseModel(json) {
    fun startedAt(): ZonedDateTime? = string("started_at")?.let { ZonedDateTime.parse(it) }
}

/** A user watching a live session, with the state of their raised hand (1 raised, 0 lowered, 2 allowed, 3 ended). */
class SessionLiveUser(json: JSONObject) : BaseModel(json) {
    /**
     * The id is the user's, so two records for one user count as the same watcher.
     */
    override val id: String? get() = getUser()?.id
    fun getUser(): User? = obj("user")?.let { User(it) }
    /**
     * Reads -1 when the state is absent.
     */
    fun handState(): Int = int("hand_state", -1)
}

class SessionLiveUsers(items: List<SessionLiveUser> = ArrayList()) : ArrayList<SessionLiveUser>(items) {
    /**
     * A watcher already present by user id is replaced in place; any other watcher is appended at
     * the end.
     */
    fun addOrUpdate(user: SessionLiveUser) = indexOf(user).let { if (it < 0) add(user) else set(it, user) }
    fun copyOf(): List<SessionLiveUser> = ArrayList(this)
}

/** A question asked in a session's Q&A, with its up-votes. */
class SessionQuestion(json: JSONObject) : BaseModel(json) {
    fun text() = string("text")
    fun upVotes() = int("up_votes")
}

/** A session's questions, most up-voted first. */
class SessionQuestions(items: List<SessionQuestion> = ArrayList()) : ArrayList<SessionQuestion>(items) {
    /** Adds the question or replaces its older copy; false when nothing changed. */
    fun addOrUpdate(question: SessionQuestion, currentUser: User): Boolean {
        val index = indexOf(question)
        // Compares the full JSON text, so a copy sent again with nothing changed returns false.
        if (index >= 0 && get(index).toString() == question.toString()) return false
        if (index >= 0) set(index, question) else add(question)
        // Sorts again after each change; the sort is stable, so questions with equal votes keep
        // their order.
        sortByDescending { it.upVotes() }
        return true
    }
}

/** A session's poll: its question and options with their vote counts. */
class Poll(json: JSONObject) : BaseModel(json) {
    val identity: String get() = id!!
    fun question() = string("question")
    fun options() = list("options") { it }

    companion object {
        fun itemType() = ArticleTypes.POLL
    }
}

class Polls(items: List<Poll> = ArrayList()) : ArrayList<Poll>(items) {
    /** Puts poll in place of its older copy and returns its index, or -1 when it is not in the list. */
    fun replace(poll: Poll): Int = indexOf(poll).also { if (it >= 0) set(it, poll) }
}

/** A session's chat posts, newest first. */
class Posts(items: List<Post> = ArrayList()) : ArrayList<Post>(items)
