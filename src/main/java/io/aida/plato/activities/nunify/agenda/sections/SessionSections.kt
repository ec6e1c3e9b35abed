package io.aida.plato.activities.nunify.agenda.sections

import android.app.Activity
import android.view.View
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

/** One of the session screen's five sections: a row of text per item in its container. */
abstract class SessionSection(private val activity: Activity, protected val fragment: SessionFragment, view: View,
                              private val themer: ThemeHelper, containerId: Int) {
    private val container: LinearLayout = view.findViewById(containerId)

    abstract fun show()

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
}

class SessionSectionInfo(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                         sessions: SessionsService, presenter: WorkforcePresenter, private val session: Session) :
    SessionSection(activity, fragment, view, themer, R.id.session_info_container) {
    override fun show() = rows(listOfNotNull(session.title, session.description).map { it to null })
}

class SessionSectionChat(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                         config: AgendaConfig, sessions: SessionsService, presenter: WorkforcePresenter, posts: PostsService,
                         session: Session, private val liveData: MutableLiveData<List<Post>>) :
    SessionSection(activity, fragment, view, themer, R.id.session_chat_container) {
    init {
        posts.getSessionPosts(session.identity, loaded<Posts> { liveData.value = it; show() })
    }

    override fun show() = rows(liveData.value.orEmpty().map { it.author().getName() + ": " + it.description to null })

    fun onNewPost() = show()
}

class SessionSectionQandA(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                          sessions: SessionsService, presenter: WorkforcePresenter, questions: SessionQuestionsService,
                          upVotes: SessionQuestionsUpVotesService, session: Session, private val liveData: MutableLiveData<List<SessionQuestion>>) :
    SessionSection(activity, fragment, view, themer, R.id.session_qanda_container) {
    init {
        questions.getQuestions(loaded<SessionQuestions> { liveData.value = it; show() })
    }

    override fun show() = rows(liveData.value.orEmpty().map { it.text() + " (" + it.upVotes() + ")" to null })

    fun onQuestionsChanged() = show()
}

class SessionSectionPolls(activity: Activity, fragment: SessionFragment, level: Level, view: View, featureId: String, themer: ThemeHelper,
                          strings: LocalizedStrings, sessions: SessionsService, presenter: WorkforcePresenter, private val polls: PollsService,
                          private val session: Session, private val pollsList: Polls) :
    SessionSection(activity, fragment, view, themer, R.id.session_polls_container) {
    init {
        reload()
    }

    override fun show() = rows(pollsList.map { poll ->
        poll.question() + ": " + poll.options().joinToString(", ") { it.optString("text") + " " + it.optInt("votes") } to { fragment.showPollDialog(poll) }
    })

    fun reload() = polls.getPolls(session.identity, loaded<Polls> { pollsList.clear(); pollsList.addAll(it); show() })

    fun onPollUpdated(index: Int) = show()
}

class SessionSectionPeople(activity: Activity, fragment: SessionFragment, level: Level, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                           config: AgendaConfig, sessions: SessionsService, presenter: WorkforcePresenter, session: Session,
                           private val liveData: MutableLiveData<List<SessionLiveUser>>) :
    SessionSection(activity, fragment, view, themer, R.id.session_people_container) {
    init {
        liveData.observe(fragment.viewLifecycleOwner) { show() }
    }

    override fun show() = rows(liveData.value.orEmpty().mapNotNull { it.getUser() }.map { user -> user.getName() to { fragment.showUserDialog(user) } })
}
