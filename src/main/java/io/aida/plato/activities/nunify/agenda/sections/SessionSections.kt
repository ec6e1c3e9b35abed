/*
 * Every section draws through rows, which wipes its container and adds one themed TextView per
 * (text, click) pair, so show can run again at any time to redraw from current data. Loads use
 * service callbacks wrapped by loaded, which drops a result once the fragment no longer shows;
 * sends go through sent, which adds an error toast. Chat, Q&A and people keep their items in
 * LiveData handed in by the caller, and polls refill the Polls list they were given. So onNewPost,
 * onQuestionsChanged and onPollUpdated only redraw from that shared data.
 */
package io.aida.plato.activities.nunify.agenda.sections

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import io.aida.plato.Level
import io.aida.plato.activities.agenda.AgendaConfig
import io.aida.plato.activities.nunify.agenda.SessionFragment
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.base.ThemeHelper
import io.aida.plato.data.DataCallback
import io.aida.plato.data.WorkforcePresenter
import io.aida.plato.models.Polls
import io.aida.plato.models.Post
import io.aida.plato.models.Posts
import io.aida.plato.models.Session
import io.aida.plato.models.SessionLiveUser
import io.aida.plato.models.SessionQuestion
import io.aida.plato.models.SessionQuestions
import io.aida.plato.services.PollsService
import io.aida.plato.services.PostsService
import io.aida.plato.services.SessionQuestionsService
import io.aida.plato.services.SessionQuestionsUpVotesService
import io.aida.plato.services.SessionsService
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil

/** One of the session screen's five sections: a row of text per item in its container. */
abstract class SessionSection(private val activity: Activity, protected val fragment: SessionFragment, view: View,
                              private val themer: ThemeHelper, containerId: Int) {
    /**
     * The passed view must already hold containerId; the lookup happens once, at construction.
     */
    private val container: LinearLayout = view.findViewById(containerId)

    abstract fun show()

    /**
     * A null click leaves the row without a listener and a null text gives an empty row; an empty
     * list leaves the container empty.
     */
    protected fun rows(items: List<Pair<String?, (() -> Unit)?>>) {
        container.removeAllViews()
        for ((text, click) in items) {
            container.addView(TextView(activity).apply {
                this.text = text
                setTextColor(themer.textOnCardColor)
                if (click != null) setOnClickListener { click() }
            })
        }
    }

    /** A service's callback that hands the result on while the screen still shows. */
    protected fun <T> loaded(then: (T) -> Unit) = DataCallback<T> { if (fragment.isSafe()) then(it) }

    /** As loaded, and a failure (a refused vote, say) is shown as the server's message. */
    protected fun <T> sent(then: (T) -> Unit) = object : DataCallback<T> {
        // Success goes through loaded, so it too is dropped once the fragment stops showing.
        override fun onSuccess(data: T) = loaded(then).onSuccess(data)
        // The error toast does not check the fragment; messages are joined with ", ", so
        // ["Closed", "Late"] shows "Closed, Late".
        override fun onError(errors: List<String>) = ToastUtil.showError(activity, errors.joinToString())
    }

    /** The section's text field and send control: blank text is refused as on the comment screens, other text goes to send, which clears the field once stored. */
    protected fun sendBar(view: View, editId: Int, sendId: Int, strings: LocalizedStrings, send: (String, () -> Unit) -> Unit) {
        val edit = view.findViewById<EditText>(editId)
        view.findViewById<View>(sendId).setOnClickListener {
            // The text is read at tap time, and the field clears only when send calls the clear
            // callback, so a failed send keeps what the user typed.
            val text = edit.text.toString()
            if (StringUtils.isBlank(text)) ToastUtil.show(activity, strings.translate("comment.message.validation"))
            else send(text) { edit.setText("") }
        }
    }
}

class SessionSectionInfo(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                         sessions: SessionsService, presenter: WorkforcePresenter, private val session: Session) :
    SessionSection(activity, fragment, view, themer, R.id.session_info_container) {
    /**
     * Title then description, each skipped when null; these rows take no taps.
     */
    override fun show() = rows(listOfNotNull(session.title, session.description).map { it to null })
}

class SessionSectionChat(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                         config: AgendaConfig, sessions: SessionsService, presenter: WorkforcePresenter, posts: PostsService,
                         session: Session, private val liveData: MutableLiveData<List<Post>>) :
    SessionSection(activity, fragment, view, themer, R.id.session_chat_list) {
    init {
        // The first load replaces the LiveData value and redraws, unless the screen is gone by
        // then.
        posts.getSessionPosts(session.identity, loaded<Posts> { liveData.value = it; show() })
        // The session channel skips the user's own posts, so the section puts its post at the top itself.
        sendBar(view, R.id.session_chat_edit, R.id.session_chat_send, strings) { text, clear ->
            posts.createSessionPost(session.identity, text, sent { clear(); liveData.value = Posts(listOf(it) + liveData.value.orEmpty()); show() })
        }
    }

    /**
     * Each row reads "name: text" from the post's author and description.
     */
    override fun show() = rows(liveData.value.orEmpty().map { it.author().getName() + ": " + it.description to null })

    /**
     * It only redraws, so whoever adds the post must set the LiveData first.
     */
    fun onNewPost() = show()
}

class SessionSectionQandA(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                          sessions: SessionsService, presenter: WorkforcePresenter, questions: SessionQuestionsService,
                          private val upVotes: SessionQuestionsUpVotesService, session: Session, private val liveData: MutableLiveData<List<SessionQuestion>>) :
    SessionSection(activity, fragment, view, themer, R.id.session_qanda_list) {
    init {
        // The question list replaces the LiveData and redraws, unless the screen is gone.
        questions.getQuestions(loaded<SessionQuestions> { liveData.value = it; show() })
        // The session channel brings the new question and up-votes back, re-sorted, to every open screen, this one included.
        sendBar(view, R.id.session_qanda_edit, R.id.session_qanda_send, strings) { text, clear -> questions.createQuestion(text, sent { clear() }) }
    }

    /**
     * Each row shows the text and the up-vote count, e.g. "When is lunch? (3)". A tap sends an
     * up-vote whose success does nothing here, and a refused vote shows as a toast.
     */
    override fun show() = rows(liveData.value.orEmpty().map { q -> q.text() + " (" + q.upVotes() + ")" to { upVotes.upVote(q.id!!, sent<SessionQuestion> {}) } })

    /**
     * Redraws only; the caller must set the LiveData to the re-sorted list first.
     */
    fun onQuestionsChanged() = show()
}

class SessionSectionPolls(activity: Activity, fragment: SessionFragment, level: Level, view: View, featureId: String, themer: ThemeHelper,
                          strings: LocalizedStrings, sessions: SessionsService, presenter: WorkforcePresenter, private val polls: PollsService,
                          private val session: Session, private val pollsList: Polls) :
    SessionSection(activity, fragment, view, themer, R.id.session_polls_container) {
    init {
        // The section loads its polls as soon as it is built.
        reload()
    }

    /**
     * A missing option text reads as empty and missing votes as 0, so options {text A, votes 2}
     * and {text B} render as "Best talk?: A 2, B 0"; a tap opens the fragment's poll dialog.
     */
    override fun show() = rows(pollsList.map { poll ->
        poll.question() + ": " + poll.options().joinToString(", ") { it.optString("text") + " " + it.optInt("votes") } to { fragment.showPollDialog(poll) }
    })

    /**
     * The given Polls list is emptied and refilled in place, so a caller holding the same object
     * sees the new polls; if the screen is gone, nothing is cleared.
     */
    fun reload() = polls.getPolls(session.identity, loaded<Polls> { pollsList.clear(); pollsList.addAll(it); show() })

    /**
     * The index is not used; every poll row is redrawn.
     */
    fun onPollUpdated(index: Int) = show()
}

class SessionSectionPeople(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                           config: AgendaConfig, sessions: SessionsService, presenter: WorkforcePresenter, session: Session,
                           private val liveData: MutableLiveData<List<SessionLiveUser>>) :
    SessionSection(activity, fragment, view, themer, R.id.session_people_container) {
    init {
        // Observing with the view's lifecycle owner needs the fragment's view to exist when the
        // section is built, and observing stops at onDestroyView. LiveData also delivers the
        // current value once the owner is started, which draws the first rows.
        liveData.observe(fragment.viewLifecycleOwner) { show() }
    }

    /**
     * Live users without a user are dropped; a tap opens that user's dialog.
     */
    override fun show() = rows(liveData.value.orEmpty().mapNotNull { it.getUser() }.map { user -> user.getName() to { fragment.showUserDialog(user) } })
}
