/*
 * Shows one live agenda session. It loads the session by id, signs the user into a dedicated
 * Firebase app, then builds five section panels and one of four stream players chosen from the
 * session's stream flags. Loading runs loadContent, then loadSession, signInToFirebase,
 * initLiveStream, onResumeSession and finally finishLoading, and the pause and resume hooks do
 * nothing until the session has been set. While resumed, Firebase listeners track which session is
 * live, who is watching and the server clock offset, and an ActionCable channel pushes chat posts,
 * reactions, questions, polls and mute commands. Shared LiveData objects and a shared Polls list
 * carry these updates to the section panels, while main-thread Handlers hide controls
 * automatically and tick the elapsed timer.
 */
package io.aida.plato.activities.nunify.agenda

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.constraintlayout.widget.ConstraintSet
import com.addisonelliott.segmentedbutton.SegmentedButton
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.google.firebase.auth.FirebaseAuth
import com.hosopy.actioncable.Channel
import com.hosopy.actioncable.Subscription
import io.aida.plato.Plato
import io.aida.plato.activities.agenda.AgendaConfig
import io.aida.plato.activities.nunify.agenda.broadcast_types.AgoraLiveStream
import io.aida.plato.activities.nunify.agenda.broadcast_types.HlsLiveStream
import io.aida.plato.activities.nunify.agenda.broadcast_types.LiveStream
import io.aida.plato.activities.nunify.agenda.broadcast_types.RtmpLiveStream
import io.aida.plato.activities.nunify.agenda.broadcast_types.ViewerLiveStream
import io.aida.plato.activities.nunify.agenda.sections.SessionSectionChat
import io.aida.plato.activities.nunify.agenda.sections.SessionSectionInfo
import io.aida.plato.activities.nunify.agenda.sections.SessionSectionPeople
import io.aida.plato.activities.nunify.agenda.sections.SessionSectionPolls
import io.aida.plato.activities.nunify.agenda.sections.SessionSectionQandA
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.base.RetryLoadingFragment
import io.aida.plato.common.dialogs.polls.PollDialog
import io.aida.plato.common.dialogs.polls.PollDialogListener
import io.aida.plato.common.dialogs.users.UserProfileDialog
import io.aida.plato.components.helpers.ComponentHelper
import io.aida.plato.data.DataCallback
import io.aida.plato.services.LiveChatService
import io.aida.plato.services.LiveSessionService
import io.aida.plato.services.PollsService
import io.aida.plato.services.PosthogService
import io.aida.plato.services.PostsService
import io.aida.plato.services.SessionQuestionsService
import io.aida.plato.services.SessionQuestionsUpVotesService
import io.aida.plato.services.SessionsService
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.ArgumentsHelper
import io.aida.plato.utils.Display
import io.aida.plato.utils.SafeExecutor
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.LiveSession
import io.aida.plato.models.Feature
import io.aida.plato.models.Poll
import io.aida.plato.models.Polls
import io.aida.plato.models.Post
import io.aida.plato.models.Posts
import io.aida.plato.models.Session
import io.aida.plato.models.SessionLiveUser
import io.aida.plato.models.SessionLiveUsers
import io.aida.plato.models.SessionQuestion
import io.aida.plato.models.SessionQuestions
import io.aida.plato.models.User
import io.aida.plato.models.getId
import io.aida.plato.app.R
import java.time.ZonedDateTime
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app
import com.google.firebase.database.ktx.database
import com.google.gson.Gson
import de.greenrobot.event.EventBus
import timber.log.Timber
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Also serves as the PollDialogListener, so its showPollDialog is the entry point both for polls
 * pushed over the session channel and for any code that holds this listener.
 */
class SessionFragment: RetryLoadingFragment(), PollDialogListener  {

    /**
     * Set only in loadSession's success callback, which is asynchronous. The isInitialized checks
     * in onPauseSession and onResumeSession exist because lifecycle hooks can fire before this is
     * assigned.
     */
    private lateinit var session: Session

    // Services
    private lateinit var sessionsService: SessionsService
    private lateinit var pollsService: PollsService
    private lateinit var postsService: PostsService
    private lateinit var sessionQuestionsService: SessionQuestionsService
    private lateinit var sessionQuestionsUpVotesService: SessionQuestionsUpVotesService
    private lateinit var posthogService: PosthogService
    private lateinit var agendaConfig: AgendaConfig

    private lateinit var organisation: Feature

    // Images
    private lateinit var viewers: Bitmap
    /**
     * Stays null until initLiveStream runs, so every use goes through a safe call. The hand-state
     * and mute paths cast it to AgoraLiveStream and rely on the same stream flags that chose the
     * concrete type.
     */
    private var liveStream: LiveStream? = null

    // Firebase
    private lateinit var app: FirebaseApp
    private lateinit var auth: FirebaseAuth
    private lateinit var database: FirebaseDatabase
    /**
     * Assigned in initLiveStream rather than onCreate because its path needs session.identity. For
     * that reason removeFirebaseListeners checks isInitialized before touching it.
     */
    private lateinit var sessionLiveUsersRef: DatabaseReference
    private lateinit var orgRef: DatabaseReference
    private lateinit var liveSessionsRef: DatabaseReference
    private lateinit var timeOffsetRef: DatabaseReference
    /**
     * Server clock minus local clock in milliseconds, as reported by the offset reference. It
     * stays null until the first value arrives, and the timer draws nothing while it is null.
     */
    private var timeOffset: Long? = null
    /**
     * Holds the start time while this session is live and is cleared when the live entry is
     * removed. The timer loop stops rescheduling itself once this becomes null.
     */
    private var liveStartTime: ZonedDateTime? = null

    /**
     * Used by showControls for the expand/collapse auto-hide. onPauseSession removes every pending
     * message on it, so anything else posted here is dropped as well.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Replaced with a new Handler on each tick in scheduleTimerUpdate. stopElapsedTimer can
     * therefore only cancel the tick pending on the most recent instance.
     */
    private var timerHandler: Handler? = null

    private lateinit var sessionSectionInfo: SessionSectionInfo
    private lateinit var sessionSectionChat: SessionSectionChat
    private lateinit var sessionSectionQandA: SessionSectionQandA
    private lateinit var sessionSectionPolls: SessionSectionPolls
    private lateinit var sessionSectionPeople: SessionSectionPeople

    /**
     * Both handlers are recreated on each show call after the previous one's pending hide is
     * cancelled, so only the latest countdown is ever pending.
     */
    private var reactionsHideHandler: Handler? = null
    private var toolbarHideHandler: Handler? = null
    private lateinit var reactionsIcon: Bitmap
    private lateinit var closeIcon: Bitmap

    /**
     * Counts reaction animations still running. It is incremented when an animation starts and
     * decremented in its onStop callback, and showReactionEmoji uses it to cap how many run at
     * once.
     */
    private var activeReactions = 0

    /**
     * Replaced wholesale by the initial snapshot in subscribeLiveUsers and then edited in place by
     * child events. Child events publish copies of it, but the initial snapshot posts this
     * instance itself.
     */
    private var liveUsers: SessionLiveUsers = SessionLiveUsers()

    private var liveUsersListener: ValueEventListener? = null
    private var liveUsersChildListener: ChildEventListener? = null
    private var liveSessionsListener: ChildEventListener? = null

    private var sessionChannel: Subscription? = null
    private var otherSubscription: Subscription? = null

    /**
     * Handed to SessionSectionPeople and AgoraLiveStream. Firebase callbacks write to it with
     * postValue.
     */
    private var liveUsersLiveData: MutableLiveData<List<SessionLiveUser>> = MutableLiveData()
    /**
     * Newest-first chat posts. The channel handler reads and replaces the value for "c" messages,
     * and the same object is handed to SessionSectionChat.
     */
    private var postsLiveData: MutableLiveData<List<Post>> = MutableLiveData()
    /**
     * Questions list handed to SessionSectionQandA. The channel handler copies the current value,
     * merges each incoming question and sets the result back.
     */
    private var questionsLiveData: MutableLiveData<List<SessionQuestion>> = MutableLiveData()
    /**
     * Passed to SessionSectionPolls and never reassigned here. The "p" channel handler mutates it
     * through replace(), so that section reads the same instance.
     */
    private var pollsList: Polls = Polls()

    override fun getLayoutId() = R.layout.nunify_session

    /**
     * The section buttons pass fixed names that showSection matches exactly. A tap on the video
     * area re-arms the control auto-hide timers.
     */
    override fun setClickListeners() {

        requireView().findViewById<ImageView>(R.id.close_no_toolbar).setOnClickListener {
            activity?.finish()
        }

        requireView().findViewById<ConstraintLayout>(R.id.video_container).setOnClickListener { showControls() }

        requireView().findViewById<SegmentedButton>(R.id.session_info_button).setOnClickListener {
            showSection("SessionInfo")
        }

        requireView().findViewById<SegmentedButton>(R.id.session_chat_button).setOnClickListener {
            showSection("SessionChat")
        }

        requireView().findViewById<SegmentedButton>(R.id.session_qanda_button).setOnClickListener {
            showSection("SessionQandA")
        }

        requireView().findViewById<SegmentedButton>(R.id.session_polls_button).setOnClickListener {
            showSection("SessionPolls")
        }

        requireView().findViewById<SegmentedButton>(R.id.session_people_button).setOnClickListener {
            showSection("SessionPeople")
        }

        // Each reaction button opens the reactions bar, animates the emoji locally, then sends it.
        // Both callbacks are empty, so a failed send goes unnoticed. The channel's "e" handler
        // skips the current user's own reactions, which keeps the local animation from playing
        // twice.
        requireView().findViewById<ImageView>(R.id.reaction_clap).setOnClickListener {
            showReactionsBar()
            showReactionEmoji("clap")
            sessionsService.sendReaction(session.identity, "clap", object : DataCallback<String> {
                override fun onFailure(errors: MutableList<String>?) {
                }

                override fun onSuccess(data: String) {
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.reaction_laugh).setOnClickListener {
            showReactionsBar()
            showReactionEmoji("laugh")
            sessionsService.sendReaction(session.identity, "laugh", object : DataCallback<String> {
                override fun onFailure(errors: MutableList<String>?) {
                }

                override fun onSuccess(data: String) {
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.reaction_love).setOnClickListener {
            showReactionsBar()
            showReactionEmoji("love")
            sessionsService.sendReaction(session.identity, "love", object : DataCallback<String> {
                override fun onFailure(errors: MutableList<String>?) {
                }

                override fun onSuccess(data: String) {
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.reaction_thumbs_up).setOnClickListener {
            showReactionsBar()
            // These type strings must match the cases in showReactionEmoji's when block. Any other
            // string falls back to the love emoji.
            showReactionEmoji("thumbs-up")
            sessionsService.sendReaction(session.identity, "thumbs-up", object : DataCallback<String> {
                override fun onFailure(errors: MutableList<String>?) {
                }

                override fun onSuccess(data: String) {
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.nunify_session_reactions_button).setOnClickListener { showReactionsBar() }

    }

    /**
     * Applies theme colours, icons, segmented-button styling and translated labels once the base
     * class reports its data is ready. Nothing here depends on the session.
     */
    override fun onDataReady() {
        super.onDataReady()

        themer.applyBackground(requireView().findViewById<RelativeLayout>(R.id.nunify_session_main))

        themer.styleCard(
            requireView().findViewById<ConstraintLayout>(R.id.session_details_container),
            listOf(),
            listOf()
        )

        themer.styleCardView(
            requireView().findViewById<CardView>(R.id.session_camera_preview_container),
            listOf(),
            listOf()
        )

        themer.stylePrimaryBar(requireView().findViewById<RelativeLayout>(R.id.nunify_session_top_bar),
            listOf(requireView().findViewById<TextView>(R.id.session_elapsed_timer)),
            listOf()
        )

        requireView().findViewById<TextView>(R.id.session_live_now_text).setTextColor(themer.whiteColor())
        requireView().findViewById<TextView>(R.id.not_streaming).setTextColor(themer.whiteColor())
        requireView().findViewById<TextView>(R.id.waiting_for_hls_stream).setTextColor(themer.whiteColor())
        requireView().findViewById<TextView>(R.id.num_people_text).setTextColor(
            Display.withAlpha(themer.whiteColor(), 0.7f))

        requireView().findViewById<ImageView>(R.id.num_people_icon).setImageBitmap(viewers)

        // The control toolbar gets one fixed colour for its first and third colour arguments and
        // white for the second. The reactions bar uses white for all three.
        themer.styleToolbars(listOf(requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_toolbar)),themer.parseColor("#24243a"), themer.whiteColor(),themer.parseColor("#24243a"))

        themer.styleToolbars(listOf(requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_reactions_bar)),themer.whiteColor(), themer.whiteColor(),themer.whiteColor())

        // Both icons are recoloured bitmaps kept in fields and applied to the reactions button and
        // to the close button that shows when there is no toolbar.
        reactionsIcon = Display.setIconColor(activity, R.drawable.happy_selected, themer.whiteColor())
        closeIcon = Display.setIconColor(activity, R.drawable.modal_close, themer.textOnPrimaryColor)

        requireView().findViewById<ImageView>(R.id.nunify_session_reactions_button).setImageBitmap(reactionsIcon)
        requireView().findViewById<ImageView>(R.id.close_no_toolbar).setImageBitmap(closeIcon)

        // Draws a 1 dp accent-coloured border and 1 dp dividers around and between the five
        // section buttons.
        requireView().findViewById<SegmentedButtonGroup>(R.id.segemented_button_group).setBorder(Display.dpToPx(requireActivity(), 1), themer.accentColor(), 0, 0)
        requireView().findViewById<SegmentedButtonGroup>(R.id.segemented_button_group).setDivider(themer.accentColor(), Display.dpToPx(requireActivity(), 1), 0, 0)

        styleButton(requireView().findViewById<SegmentedButton>(R.id.session_info_button))
        styleButton(requireView().findViewById<SegmentedButton>(R.id.session_chat_button))
        styleButton(requireView().findViewById<SegmentedButton>(R.id.session_qanda_button))
        styleButton(requireView().findViewById<SegmentedButton>(R.id.session_polls_button))
        styleButton(requireView().findViewById<SegmentedButton>(R.id.session_people_button))

        requireView().findViewById<SegmentedButton>(R.id.session_info_button).setDrawable(resources.getDrawable(R.drawable.nunify_info, null))
        requireView().findViewById<SegmentedButton>(R.id.session_chat_button).setDrawable(resources.getDrawable(R.drawable.nunify_chat, null))
        requireView().findViewById<SegmentedButton>(R.id.session_qanda_button).setDrawable(resources.getDrawable(R.drawable.question, null))
        requireView().findViewById<SegmentedButton>(R.id.session_polls_button).setDrawable(resources.getDrawable(R.drawable.nunify_polls, null))
        requireView().findViewById<SegmentedButton>(R.id.session_people_button).setDrawable(resources.getDrawable(R.drawable.person, null))

        // The status texts use translation keys, so their wording comes from localizedStrings
        // rather than from layout resources.
        requireView().findViewById<TextView>(R.id.not_streaming).text = localizedStrings().translate("session.message.not_broadcasting")
        requireView().findViewById<TextView>(R.id.waiting_for_hls_stream).text = localizedStrings().translate("session.message.connecting")

        requireView().findViewById<TextView>(R.id.session_live_now_text).text = localizedStrings().translate("session.labels.live_now")

    }

    /**
     * Recomputes constraints for the new orientation first, then tells the stream whether it is
     * now landscape. Before initLiveStream the stream call is skipped.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateLayoutForOrientation()

        (liveStream)?.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

    }

    /**
     * Resolves this fragment's feature from the organisation repository, builds the services that
     * do not need a session, and prepares Firebase references.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        organisation = level.repository(requireActivity()).organisation()

        // If no feature matches featureId(), the host activity is finished.
        val feature = organisation.findFeature(featureId())

        if (feature != null) {

            agendaConfig = AgendaConfig(feature.settings())

            sessionsService = SessionsService(requireActivity(), featureId(), level)
            LiveSessionService(requireActivity(), featureId(), level)
            ComponentHelper(activity)
            LiveChatService(requireActivity(), featureId(), level)
            postsService = PostsService(requireActivity(), featureId(), level)
            pollsService = PollsService(requireActivity(), featureId(), level)
            posthogService = PosthogService(requireActivity(), level)

            Display.setIconColor(activity, R.drawable.location_black_filled, themer.textOnCardColor)
            Display.setIconColor(activity, R.drawable.faqs_more, themer.textOnCardColor)

        } else {
            activity?.finish()
        }

        Display.setIconColor(activity, R.drawable.enlarge, themer.whiteColor())
        Display.setIconColor(activity, R.drawable.compress, themer.whiteColor())
        // Only this recoloured bitmap is kept; onDataReady puts it on the viewer-count icon.
        viewers = Display.setIconColor(activity, R.drawable.view, themer.whiteColor())

        // FIREBASE INITIALISATION

        app = Firebase.app("nunify-fb")
        // Auth is bound to the named app, so auth.currentUser in signInToFirebase refers to that
        // app's sign-in rather than the default app's.
        auth = FirebaseAuth.getInstance(app)
        database = Firebase.database(app, "https://project-db.example/")

        // The organisation root holds "live_sessions" and, per session, "slive_users/<session
        // id>", which initLiveStream resolves.
        orgRef = database.getReference("orgs/" + level.organisationId)
        liveSessionsRef = orgRef.child("live_sessions")
        // "/.info/serverTimeOffset" is the Firebase path that reports the estimated gap between
        // local and server clocks in milliseconds.
        timeOffsetRef = database.getReference("/.info/serverTimeOffset")

        // Keeps the display awake for as long as this window is showing the session.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // END FIREBASE INITIALISATION
    }

    override fun onDataEmpty() {
    }

    /**
     * Re-applies the orientation layout before reloading, because a failed load may leave the
     * views in an arbitrary visibility state.
     */
    override fun onRetry() {
        updateLayoutForOrientation()
        loadContent(true)
    }

    /**
     * Hides the top bar, main container and retry view and starts the loading animation.
     * loadSession's callbacks later reveal the content or the retry view.
     */
    override fun loadContent(refresh: Boolean) {
        requireView().findViewById<RelativeLayout>(R.id.nunify_session_top_bar).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).visibility = View.GONE
        retryView().visibility = View.GONE
        loadingView().visibility = View.VISIBLE
        loadingAnimation().start()
        loadSession()
    }

    /**
     * Tears down in order: pause the stream, stop the broadcast, drop the channel subscription,
     * detach the Firebase listeners, cancel the control auto-hide, stop the timer. Nothing happens
     * before the session has loaded.
     */
    override fun onPauseSession() {
        if (::session.isInitialized) {
            liveStream?.pause()
            stopBroadcast()
            unsubscribeChannels()
            removeFirebaseListeners()
            // Dropping the pending auto-hide here means the expand/collapse container keeps
            // whatever visibility it had at pause time.
            mainHandler.removeCallbacksAndMessages(null)
            stopElapsedTimer()
        }
    }

    /**
     * signInToFirebase also calls this directly when isActive(), because a resume that arrived
     * before the session was set was skipped by this guard. Calling it again while already resumed
     * would add duplicate listeners.
     */
    override fun onResumeSession() {
        if (::session.isInitialized) {
            liveStream?.resume()
            subscribeChannels()
            subscribeFirebase()
            showControls()
        }
    }

    /**
     * Watches the organisation's live_sessions node. Each child key is a session id and each value
     * is that session's start-time string, and only the entry matching this session is acted on.
     */
    private fun subscribeLiveSessions() {

        liveSessionsListener = object : ChildEventListener {
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

                // The value is cast straight to String, so a live_sessions child holding anything
                // other than a string would throw here.
                if (isSafe() && snapshot.value != null) {

                    val sessionId = snapshot.key!!
                    val startedAt = snapshot.value as String

                    // Wraps the key and value into the same JSON shape LiveSession parses, so
                    // getId() and startedAt() can read them.
                    val builder = JsonBuilder()
                    builder.put("id", sessionId)
                    builder.put("started_at", startedAt)
                    val liveSession = LiveSession(builder.build())

                    if (liveSession.getId() == session.identity) {

                        posthogService.capture(sessionName(), "session-started")

                        // Going live starts the player, records the start time for the timer,
                        // begins ticking and shows the timer and live-now labels.
                        liveStream?.start()

                        liveStartTime = liveSession.startedAt()
                        updateElapsedTimer()

                        requireView().findViewById<TextView>(R.id.session_elapsed_timer).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.session_live_now_text).visibility = View.VISIBLE

                    }
                }
            }

            // Mirrors onChildChanged. When this session's entry disappears, the stream stops, the
            // start time is cleared and the labels are hidden.
            override fun onChildRemoved(snapshot: DataSnapshot) {

                if (isSafe() && snapshot.value != null) {

                    val sessionId = snapshot.key!!
                    val startedAt = snapshot.value as String

                    val builder = JsonBuilder()
                    builder.put("id", sessionId)
                    builder.put("started_at", startedAt)

                    if (LiveSession(builder.build()).getId() == session.identity) {

                        posthogService.capture(sessionName(), "session-stopped")

                        liveStream?.stop()

                        liveStartTime = null
                        stopElapsedTimer()

                        // INVISIBLE keeps the timer's space in the top bar, while GONE collapses
                        // the live-now label entirely.
                        requireView().findViewById<TextView>(R.id.session_elapsed_timer).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.session_live_now_text).visibility = View.GONE

                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // An entry already there, or new, starts the stream and the timer as a rewritten one does.
                onChildChanged(snapshot, previousChildName)
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }
        }
        // The listener is kept in a field so removeFirebaseListeners can detach this exact
        // instance.
        liveSessionsRef.addChildEventListener(liveSessionsListener!!)
    }

    /**
     * Works in two stages: a single read loads the whole user list, and only then is the child
     * listener attached so later adds, changes and removals apply on top of it. On attach,
     * Firebase delivers onChildAdded for every existing child, so each user loaded by the snapshot
     * passes through addOrUpdate again.
     */
    private fun subscribeLiveUsers() {

        liveUsersChildListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                // Each raw Firebase value is converted to a Gson tree, serialised and re-parsed
                // into the app's JSON type that SessionLiveUser expects.
                val value = snapshot.value
                if (value != null && isSafe()) {
                    val sessionUser = SessionLiveUser(
                        JsonParser.parse(Gson().toJsonTree(value).toString())
                    )

                    liveUsers.addOrUpdate(sessionUser)
                    // A copy is published so observers don't share the list that later events
                    // mutate. The viewer count shows the copy's size.
                    val currentLiveUsers = liveUsers.copyOf()
                    liveUsersLiveData.postValue(currentLiveUsers)

                    requireView().findViewById<TextView>(R.id.num_people_text).setText(currentLiveUsers.size.toString())

                    // Hand-state reactions apply only to Agora sessions and only for states 0, 2
                    // and 3. Any other state just updates the list and the count.
                    if (session.isAgoraStream() && ((sessionUser.handState() == 0) || (sessionUser.handState() == 2) || (sessionUser.handState() == 3))) {

                        val user = sessionUser.getUser()
                        if (user != null) {
                            val currentUser = workforcePresenter().currentUser()
                            // Only the entry belonging to the signed-in user drives this device's
                            // stream, so hand changes for other viewers update only the list.
                            if (currentUser != null && currentUser.getId() == user.getId()) {

                                if (sessionUser.handState() == 0) {

                                    posthogService.capture(sessionName(), "raise-hand-lower-recd")
                                    (liveStream as AgoraLiveStream).onHandLowered()

                                } else if (sessionUser.handState() == 2) {

                                    posthogService.capture(sessionName(), "raise-hand-allow-recd")
                                    (liveStream as AgoraLiveStream).onHandAllowed()

                                } else if (sessionUser.handState() == 3) {

                                    posthogService.capture(sessionName(), "raise-hand-end-recd")
                                    (liveStream as AgoraLiveStream).onHandEnded()

                                }
                            }
                        }
                    }
                }
            }

            // Same handling as onChildAdded. The final else can only see state 3, because the
            // outer condition admits only 0, 2 and 3.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

                if (isSafe()) {
                    val value = snapshot.value
                    if (value != null) {

                        val sessionUser = SessionLiveUser(
                            JsonParser.parse(Gson().toJsonTree(value).toString())
                        )

                        liveUsers.addOrUpdate(sessionUser)
                        val currentLiveUsers = liveUsers.copyOf()
                        liveUsersLiveData.postValue(currentLiveUsers)

                        requireView().findViewById<TextView>(R.id.num_people_text).setText(currentLiveUsers.size.toString())

                        if (session.isAgoraStream() && ((sessionUser.handState() == 0) || (sessionUser.handState() == 2) || (sessionUser.handState() == 3))) {

                            val user = sessionUser.getUser()
                            if (user != null) {
                                val currentUser = workforcePresenter().currentUser()
                                if (currentUser != null && currentUser.getId() == user.getId()) {

                                    // As in the other handler, state 0 lowers the hand, 2 allows
                                    // it and 3 ends it.
                                    if (sessionUser.handState() == 0) {

                                        posthogService.capture(sessionName(), "raise-hand-lower-recd")
                                        (liveStream as AgoraLiveStream).onHandLowered()

                                    } else if (sessionUser.handState() == 2) {

                                        posthogService.capture(sessionName(), "raise-hand-allow-recd")
                                        (liveStream as AgoraLiveStream).onHandAllowed()

                                    } else {

                                        // Reached only when the state is 3, because of the outer
                                        // condition.
                                        posthogService.capture(sessionName(), "raise-hand-end-recd")
                                        (liveStream as AgoraLiveStream).onHandEnded()

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Removal builds a SessionLiveUser from the removed child's data and relies on
            // SessionLiveUsers.remove matching it against an existing entry.
            override fun onChildRemoved(snapshot: DataSnapshot) {

                if (isSafe()) {
                    val value = snapshot.value
                    if (value != null) {

                        liveUsers.remove(SessionLiveUser(
                            JsonParser.parse(Gson().toJsonTree(value).toString())
                        ))
                        val currentLiveUsers = liveUsers.copyOf()
                        liveUsersLiveData.postValue(currentLiveUsers)

                        requireView().findViewById<TextView>(R.id.num_people_text).setText(currentLiveUsers.size.toString())
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }
        }

        // One-shot initial load. Its onDataChange replaces the whole list and then hands over to
        // the child listener.
        liveUsersListener = object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {

                if (isSafe()) {

                    if (snapshot.value != null) {

                        // Builds the list from every child of the session's live-users node, in
                        // snapshot order.
                        liveUsers = SessionLiveUsers(snapshot.children.map {
                            SessionLiveUser(
                                JsonParser.parse(
                                    Gson().toJsonTree(it.value).toString()
                                )
                            )
                        }.toMutableList())

                        // Posts the list without updating the count label. The count is set by the
                        // onChildAdded calls that follow once the child listener is attached.
                        liveUsersLiveData.postValue(liveUsers)

                    }

                    // Attached even when the snapshot was empty, so the first user to join still
                    // arrives through onChildAdded. If the fragment is no longer safe, nothing is
                    // attached.
                    sessionLiveUsersRef.addChildEventListener(liveUsersChildListener!!)
                }

            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // A single-value listener fires once. removeFirebaseListeners still passes it to
        // removeEventListener along with the child listener.
        sessionLiveUsersRef.addListenerForSingleValueEvent(liveUsersListener!!)
    }

    /**
     * Firebase delivers integral numbers as Long, which is what the cast expects. A null value
     * leaves the previous offset in place.
     */
    private fun subscribeTimeOffset() {

        timeOffsetRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val offset = snapshot.value
                if (offset != null) {
                    timeOffset = offset as Long
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /**
     * Uses sessionLiveUsersRef, so it must run after initLiveStream has set that reference.
     */
    private fun subscribeFirebase() {

        // Subscribe to live sessions for this org
        subscribeLiveSessions()

        // Subscribe to live users for this session
        subscribeLiveUsers()

        // Subscribe to the server time offset from local time
        subscribeTimeOffset()


    }

    /**
     * The question and upvote services need the session id, so they are built here rather than in
     * onCreate. Each section gets the shared root view, theme, strings and its own LiveData or
     * list.
     */
    private fun initSections() {

        sessionQuestionsService = SessionQuestionsService(requireActivity(), featureId(), session.identity, level)
        sessionQuestionsUpVotesService = SessionQuestionsUpVotesService(requireActivity(), level, featureId(), session.identity)

        sessionSectionInfo = SessionSectionInfo(
            requireActivity(),
            this,
            level,
            requireView(),
            themer,
            localizedStrings(),
            sessionsService,
            workforcePresenter(),
            session
        )

        sessionSectionChat = SessionSectionChat(
            requireActivity(),
            this,
            level,
            requireView(),
            themer,
            localizedStrings(),
            agendaConfig,
            sessionsService,
            workforcePresenter(),
            postsService,
            session,
            postsLiveData
        )

        sessionSectionQandA = SessionSectionQandA(
            requireActivity(),
            this,
            level,
            requireView(),
            themer,
            localizedStrings(),
            sessionsService,
            workforcePresenter(),
            sessionQuestionsService,
            sessionQuestionsUpVotesService,
            session,
            questionsLiveData
        )

        sessionSectionPolls = SessionSectionPolls(
            requireActivity(),
            this,
            level,
            requireView(),
            featureId(),
            themer,
            localizedStrings(),
            sessionsService,
            workforcePresenter(),
            pollsService,
            session,
            pollsList
        )

        sessionSectionPeople = SessionSectionPeople(
            requireActivity(),
            this,
            level,
            requireView(),
            themer,
            localizedStrings(),
            agendaConfig,
            sessionsService,
            workforcePresenter(),
            session,
            liveUsersLiveData
        )

        // Start off with Session Info section
        showSection("SessionInfo")

    }

    /**
     * Hides all five containers, then shows the one whose fixed name matches and lets that section
     * refresh itself. An unknown name leaves all five hidden.
     */
    private fun showSection(activeSection: String) {

        requireView().findViewById<LinearLayout>(R.id.session_info_container).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.session_chat_container).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.session_qanda_container).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.session_polls_container).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.session_people_container).visibility = View.GONE

        if (activeSection == "SessionInfo") {
            requireView().findViewById<LinearLayout>(R.id.session_info_container).visibility = View.VISIBLE
            sessionSectionInfo.show()
        }
        if (activeSection == "SessionChat") {
            requireView().findViewById<LinearLayout>(R.id.session_chat_container).visibility = View.VISIBLE
            sessionSectionChat.show()
        }
        if (activeSection == "SessionQandA") {
            requireView().findViewById<LinearLayout>(R.id.session_qanda_container).visibility = View.VISIBLE
            sessionSectionQandA.show()
        }
        if (activeSection == "SessionPolls") {
            requireView().findViewById<LinearLayout>(R.id.session_polls_container).visibility = View.VISIBLE
            sessionSectionPolls.show()
        }
        if (activeSection == "SessionPeople") {
            requireView().findViewById<LinearLayout>(R.id.session_people_container).visibility = View.VISIBLE
            sessionSectionPeople.show()
        }
    }

    /**
     * On success, this reveals the containers and parses the session, but loading is not finished
     * until the sign-in path calls finishLoading. On failure, it shows a toast and the retry view
     * and finishes loading.
     */
    private fun loadSession() {

        sessionsService.getItem(sessionId(), object : DataCallback<String>{
            override fun onSuccess(data: String) {
                if (isSafe()) {
                    loadingView().visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.nunify_session_top_bar).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).visibility = View.VISIBLE
                    session = Session(JsonParser.parse(data))
                    signInToFirebase()
                }
            }

            override fun onFailure(errors: MutableList<String>?) {
                if (isSafe()) {
                    ToastUtil.show(
                        activity,
                        localizedStrings().translate("session.message.error")
                    )
                    loadingView().visibility = View.GONE
                    retryView().visibility = View.VISIBLE
                    finishLoading()
                }
            }
        })

    }

    /**
     * Rebuilds the video and details constraints from an empty ConstraintSet rather than cloning
     * the layout, and toggles fullscreen and the action bar to match the orientation.
     */
    private fun updateLayoutForOrientation() {

        // Constraint sides: 3 = top, 4 = bottom, 6 = start, 7 = end
        if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            posthogService.capture(sessionName(), "orientation-change-landscape")

            requireView().findViewById<RelativeLayout>(R.id.nunify_session_top_bar).visibility = View.GONE

            requireActivity().window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)
            requireActivity().actionBar?.hide()

            // In landscape the video is pinned to all four sides of the container, and the details
            // container's top is chained to the video's bottom.
            val constraintSet = ConstraintSet()

            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 6, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 6)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 7, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 7)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 3, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 3)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 4, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 4)

            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 3, requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 4)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 6, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 6)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 7, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 7)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 4, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 4)

            constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container))


        } else {

            posthogService.capture(sessionName(), "orientation-change-portrait")

            requireActivity().window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
            requireActivity().actionBar?.show()

            requireView().findViewById<RelativeLayout>(R.id.nunify_session_top_bar).visibility = View.VISIBLE

            // In portrait the video has no bottom constraint. Its height comes from the 4:3 ratio
            // against the full width, and the details container fills the space from the video's
            // bottom to the container's bottom.
            val constraintSet = ConstraintSet()

            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 6, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 6)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 7, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 7)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 3, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 3)
            constraintSet.setDimensionRatio(requireView().findViewById<ConstraintLayout>(R.id.video_container).id, "4:3")

            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 3, requireView().findViewById<ConstraintLayout>(R.id.video_container).id, 4)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 6, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 6)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 7, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 7)
            constraintSet.connect(requireView().findViewById<ConstraintLayout>(R.id.session_details_container).id, 4, requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container).id, 4)

            constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_container))

        }
    }

    private fun stopBroadcast() {
        liveStream?.stop()
    }

    /**
     * First checks that the user is registered. The registered path either reuses the current
     * Firebase sign-in or signs in with a fresh custom token, then builds the stream, resumes if
     * the fragment is active, and finishes loading.
     */
    private fun signInToFirebase() {

        AccessChecker.checkRegistered(requireActivity(), level, object : ActionCallback {
            override fun call() {

                val firebaseUser = auth.currentUser
                if (firebaseUser != null) {
                    // The existing Firebase sign-in is reused only when its uid equals the app
                    // user's id. A different signed-in uid, or none, falls through to a new token.
                    if (firebaseUser.uid == workforcePresenter().currentUser()?.getId()) {
                        posthogService.capture(sessionName(), "fire-token-exists")
                        initLiveStream()
                        if (isActive()) {
                            onResumeSession()
                        }
                        finishLoading()
                        return
                    }
                }

                // The custom token comes from workforcePresenter. Both a token failure and a
                // sign-in failure show a toast and close the activity.
                workforcePresenter().getFirebaseToken(object : DataCallback<String> {
                    override fun onSuccess(data: String) {

                        posthogService.capture(sessionName(), "fire-token-init")

                        auth.signInWithCustomToken(data).addOnCompleteListener { task ->
                            if (task.isSuccessful) {

                                posthogService.capture(sessionName(), "fire-token-success")

                                initLiveStream()
                                if (isActive()) {
                                    onResumeSession()
                                }

                                finishLoading()

                            } else {

                                posthogService.capture(sessionName(), "fire-token-fail")

                                ToastUtil.show(activity, "Error signing into firebase")

                                activity?.finish()
                            }
                        }
                    }

                    override fun onFailure(errors: MutableList<String>?) {
                        ToastUtil.show(activity, "Error getting firebase token")

                        posthogService.capture(sessionName(), "new-token-fail")

                        activity?.finish()
                    }
                })

            }
        }, object : ActionCallback {
            // An unregistered user gets a toast and the activity closes before any stream is
            // built.
            override fun call() {
                ToastUtil.show(activity, "No registered user")
                activity?.finish()
            }
        })
    }

    /**
     * Adds a floating emoji unless too many are running. With activeReactions at 20 the check
     * passes and the count rises to 21, so the next call is skipped until an animation finishes.
     */
    private fun showReactionEmoji(type: String) {

        if (activeReactions <= 20) {

            // Defaults to the love emoji, so an unrecognised type from the channel still animates.
            var reactionBitmap: Int = R.drawable.emoji_love

            when (type) {
                "clap" -> reactionBitmap = R.drawable.emoji_clap
                "love" -> reactionBitmap = R.drawable.emoji_love
                "laugh" -> reactionBitmap = R.drawable.emoji_laugh
                "thumbs-up" -> reactionBitmap = R.drawable.emoji_thumbs_up
            }

            activeReactions++

            val imageView = ImageView(activity)
            // A 32 dp image is added to hearts_view for each reaction.
            imageView.layoutParams = RelativeLayout.LayoutParams(Display.dpToPx(activity, 32), Display.dpToPx(activity, 32))
            imageView.setImageResource(reactionBitmap)
            requireView().findViewById<RelativeLayout>(R.id.hearts_view).addView(imageView)

            val floatAnim = ViewAnimator.animate(imageView)

            // The path is bounded by the hearts container's width less the 32 dp icon and by the
            // container's full height.
            floatAnim.path(FloatingPath.create(requireView().findViewById<RelativeLayout>(R.id.hearts_view).width - Display.dpToPx(activity, 32), requireView().findViewById<RelativeLayout>(R.id.hearts_view).height))
            floatAnim.fadeOut()
            // Each emoji fades out along its path over 2 seconds at linear speed, once. onStop
            // frees its slot in the activeReactions count.
            floatAnim.duration(2000L)
            floatAnim.repeatCount(0)
            floatAnim.interpolator(LinearInterpolator())
            floatAnim.onStop(object : AnimationListener.Stop {
                override fun onStop() {
                    activeReactions--
                }
            })

            floatAnim.start()
        }
    }

    /**
     * Every 900 ms, redraws hh:mm:ss as local now minus the start time plus the server offset. For
     * example, a start of 10:00:00, a local time of 11:02:05 and an offset of -3000 ms give 3725 -
     * 3 = 3722 s, which becomes 1 h, 122 s left, then 2 min, 2 s left: "01:02:02".
     */
    private fun scheduleTimerUpdate() {
        timerHandler?.removeCallbacksAndMessages(null)
        timerHandler = Handler(Looper.getMainLooper())
        timerHandler?.postDelayed({

            val startAt = liveStartTime

            if (startAt != null) {

                val offset = timeOffset

                if (offset != null) {

                    // The offset is integer-divided to whole seconds, truncating toward zero, so
                    // -3500 ms counts as -3 s.
                    var seconds = ZonedDateTime.now().toEpochSecond() - startAt.toEpochSecond() + (offset / 1000)
                    var minutes: Long? = null
                    var hours: Long? = null

                    val secondsPerHour = 3600L
                    val secondsPerMinute = 60L

                    // Hours are split off first and minutes from the remainder. A null hours or
                    // minutes value keeps its "00" default.
                    if (seconds >= secondsPerHour) {
                        hours = seconds / secondsPerHour
                        seconds %= secondsPerHour
                    }

                    if (seconds >= secondsPerMinute) {
                        minutes = seconds / secondsPerMinute
                        seconds %= secondsPerMinute
                    }

                    // Values below 10 are zero-padded. Values from 100 up print all their digits,
                    // so 100 hours shows as "100".
                    var hoursText = "00"

                    if (hours != null) {
                        hoursText = if (hours < 10) {
                            "0$hours"
                        } else {
                            "$hours"
                        }
                    }

                    var minutesText = "00"
                    if (minutes != null) {
                        minutesText = if (minutes < 10) {
                            "0$minutes"
                        } else {
                            "$minutes"
                        }
                    }

                    val secondsText = if (seconds < 10) {
                        "0$seconds"
                    } else {
                        "$seconds"
                    }

                    requireView().findViewById<TextView>(R.id.session_elapsed_timer).setText("$hoursText:$minutesText:$secondsText")

                }

                // The reschedule sits inside the startAt check, so the loop ends after the start
                // time is cleared. A missing offset only skips drawing for that tick.
                scheduleTimerUpdate()
            }
        },900)
    }

    private fun updateElapsedTimer() {
        scheduleTimerUpdate()
    }

    /**
     * Sections are built first, then the live-users path is resolved, then the player is chosen:
     * Agora, otherwise RTMP, otherwise HLS, otherwise the plain viewer.
     */
    private fun initLiveStream() {

        initSections()

        sessionLiveUsersRef = orgRef.child("slive_users/" + session.identity)

        liveStream = if (session.isAgoraStream()) {
            AgoraLiveStream(requireActivity(), level, this, requireView(), themer, localizedStrings(), sessionsService, workforcePresenter(), session, liveUsersLiveData)
        } else {

            if (session.isRtmpStream()) {
                // Only the RTMP player receives the organisation reference. Only the Agora player
                // receives the live-users LiveData.
                RtmpLiveStream(requireActivity(), requireView(), sessionsService, workforcePresenter(), session, orgRef)
            } else {
                if (session.isHlsStream()) {
                    HlsLiveStream(requireActivity(), requireView(), sessionsService, workforcePresenter(), session)
                } else {
                    ViewerLiveStream(requireActivity(), requireView(), sessionsService, workforcePresenter(), session)
                }
            }
        }
    }

    /**
     * Shows the expand/collapse container for 5 seconds if the session is expandable, cancelling
     * any earlier hide, and re-arms the toolbar timer.
     */
    private fun showControls() {

        if (isSafe()) {

            if (session.isExpandable()) {
                requireView().findViewById<LinearLayout>(R.id.expand_collapse_container).visibility = View.VISIBLE
            }

            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed({
                if (isSafe()) {
                    requireView().findViewById<LinearLayout>(R.id.expand_collapse_container).visibility = View.GONE
                }
            }, 5000)

            restartToolbar()

        }

    }

    /**
     * Shows the reactions bar and hides it 3 seconds after the latest call. Each call restarts the
     * countdown.
     */
    private fun showReactionsBar() {

        if (isSafe()) {

            reactionsHideHandler?.removeCallbacksAndMessages(null)

            reactionsHideHandler = Handler(Looper.getMainLooper())
            reactionsHideHandler?.postDelayed({
                if (isSafe()) {
                    requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_reactions_bar).visibility = View.GONE
                }
            }, 3000)

            requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_reactions_bar).visibility = View.VISIBLE

        }
    }

    /**
     * Shows the toolbar and hides it 5 seconds later. If the reactions bar is still visible at
     * that moment, the countdown starts again instead, so the toolbar never disappears while the
     * reactions bar is open.
     */
    private fun restartToolbar() {

        if (isSafe()) {

            toolbarHideHandler?.removeCallbacksAndMessages(null)

            toolbarHideHandler = Handler(Looper.getMainLooper())
            toolbarHideHandler?.postDelayed({
                if (isSafe()) {

                    if (requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_reactions_bar).visibility == View.VISIBLE) {
                        restartToolbar()
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_toolbar).visibility = View.GONE
                    }
                }
            }, 5000)

            requireView().findViewById<LinearLayout>(R.id.nunify_session_agora_toolbar).visibility = View.VISIBLE

        }
    }

    /**
     * Cancels only the pending tick; the timer text keeps its last value.
     */
    private fun stopElapsedTimer() {
        timerHandler?.removeCallbacksAndMessages(null)
    }

    private fun subscribeChannels() {
        subscribeSessionChannel()
    }

    /**
     * Subscribes to SessionChannel for this session id. Every callback hops to the UI thread,
     * because handlers touch views and call LiveData.setValue.
     */
    private fun subscribeSessionChannel() {

        // Subscribe to this session's channel
        val sessionChannelSubscription = Channel("SessionChannel")
        sessionChannelSubscription.addParam("session_id", session.identity)
        sessionChannel = Plato.cableClient.subscribe(sessionChannelSubscription)

        sessionChannel?.onConnected {
            activity?.runOnUiThread {

                posthogService.capture(sessionName(), "session-channel-connected")

            }
        }

        // Each message carries a kind in "k": "c" chat post, "e" reaction, "q" question, "p" poll,
        // and "ma", "am", "au" for muting. Item payloads sit in "d", the reaction type in "t" and
        // a user id in "u".
        sessionChannel?.onReceived { data ->
            activity?.runOnUiThread {

                val k = data.asJsonObject.get("k").asString

                // Chat Post Created
                if (k == "c" && isSafe()) {
                    val newPost = Post(JsonParser.parse(data.asJsonObject.getAsJsonObject("d").toString()))
                    val currentUser = workforcePresenter().currentUser()
                    // Posts written by the current user are skipped. Others are prepended to a
                    // copy of the list, so index 0 is always the newest post.
                    if (currentUser != null && currentUser.getId() != newPost.author().getId()) {
                        var newPostsList = Posts()
                        val currentPosts = postsLiveData.value
                        if (currentPosts != null) {
                            newPostsList = Posts(currentPosts)
                        }
                        newPostsList.add(0, newPost)
                        postsLiveData.setValue(newPostsList)
                        sessionSectionChat.onNewPost()
                    }
                }

                // Reaction Emoji Posted
                if (k == "e" && isSafe()) {

                    val reactionType = data.asJsonObject.get("t").asString

                    val userId = data.asJsonObject.get("u").asString
                    val currentUser = workforcePresenter().currentUser()
                    if (currentUser != null) {
                        if (currentUser.getId() != userId) {
                            showReactionEmoji(reactionType)
                        }
                    } else {
                        showReactionEmoji(reactionType)
                    }

                }

                // Session Question Created
                if (k == "q" && isSafe()) {

                    val newSessionQuestion = SessionQuestion(JsonParser.parse(data.asJsonObject.getAsJsonObject("d").toString()))

                    val currentUser = workforcePresenter().currentUser()
                    if (currentUser != null) {

                        var questionsList = SessionQuestions()

                        val currentQuestions = questionsLiveData.value
                        if (currentQuestions != null) {
                            questionsList = SessionQuestions(currentQuestions)
                        }

                        // The merge takes the current user into account, and the Q&A section is
                        // told only when addOrUpdate reports that it changed something.
                        val actioned = questionsList.addOrUpdate(newSessionQuestion, currentUser)

                        questionsLiveData.setValue(questionsList)

                        if (actioned) {
                            sessionSectionQandA.onQuestionsChanged()
                        }
                    }
                }

                // Mute everyone except the sending user
                if (k == "ma") {

                    val userId = data.asJsonObject.get("u").asString
                    if (isSafe()) {

                        val currentUser = workforcePresenter().currentUser()
                        // Only Agora players can be muted, so the type check guards the cast. The
                        // sender itself is never muted by "ma".
                        if (currentUser != null && currentUser.getId() != userId && liveStream != null && liveStream is AgoraLiveStream) {

                            posthogService.capture(sessionName(), "remote-mute")

                            (liveStream as AgoraLiveStream).mute()

                            // Re-showing the toolbar makes the new mute state visible for at least
                            // 5 seconds.
                            restartToolbar()

                        }
                    }
                }

                // Mute the named user
                if (k == "am") {

                    val userId = data.asJsonObject.getAsJsonPrimitive("u").asString
                    if (isSafe()) {

                        val currentUser = workforcePresenter().currentUser()
                        if (currentUser != null && currentUser.getId() == userId && liveStream != null && liveStream is AgoraLiveStream) {

                            posthogService.capture(sessionName(), "remote-mute")

                            (liveStream as AgoraLiveStream).mute()

                            restartToolbar()

                        }
                    }
                }

                // Unmute the named user
                if (k == "au") {

                    val userId = data.asJsonObject.get("u").asString
                    if (isSafe()) {

                        val currentUser = workforcePresenter().currentUser()
                        if (currentUser != null && currentUser.getId() == userId && liveStream != null && liveStream is AgoraLiveStream) {

                            posthogService.capture(sessionName(), "remote-unmute")

                            (liveStream as AgoraLiveStream).unmute()

                            restartToolbar()
                        }
                    }
                }

                // Poll created or updated
                if (k == "p" && isSafe()) {

                    val pollItem = Poll(JsonParser.parse(data.asJsonObject.getAsJsonObject("d").toString()))

                    // replace() returns -1 when the poll is new. A new poll reloads the section
                    // and opens the poll dialog; an existing one refreshes that row and broadcasts
                    // a CommentPostedEvent carrying the poll JSON.
                    val pollsIndex = pollsList.replace(pollItem)

                    if (pollsIndex == -1) {
                        sessionSectionPolls.reload()
                        showPollDialog(pollItem)
                    } else {
                        sessionSectionPolls.onPollUpdated(pollsIndex)
                        EventBus.getDefault().post(CommentPostedEvent(pollItem.toString(), Poll.itemType()))
                    }

                }
            }
        }

        // Disconnect, failure and rejection are only logged and captured. No resubscription is
        // attempted here, so the channel stays down until the next onResumeSession.
        sessionChannel?.onDisconnected {
            activity?.runOnUiThread {

                SafeExecutor.run(object : ActionCallback {
                    override fun call() {

                        Timber.d("Session Channel Subscription Disconnected - " + session.identity)

                        posthogService.capture(sessionName(), "session-channel-disconnected")
                    }
                })}
        }

        sessionChannel?.onFailed { _ ->
            activity?.runOnUiThread {

                SafeExecutor.run(object : ActionCallback {
                    override fun call() {

                        posthogService.capture(sessionName(), "session-channel-failed")

                        Timber.d("Session Channel Subscription Failed - " + session.identity)
                    }
                })}
        }

        sessionChannel?.onRejected {
            activity?.runOnUiThread {

                SafeExecutor.run(object : ActionCallback {
                    override fun call() {

                        posthogService.capture(sessionName(), "session-channel-rejected")

                        Timber.d("Session Channel Subscription Rejected - " + session.identity)
                    }
                })}
        }
    }

    /**
     * Unselected buttons use the button colours, and selected ones use the accent background with
     * the selected text colour, applied to both text and icon tint.
     */
    private fun styleButton(button: SegmentedButton) {
        button.setBackgroundColor(themer.buttonBackgroundColor())
        button.setTextColor(themer.buttonTextColor())
        button.setDrawableTint(themer.buttonTextColor())
        button.setSelectedBackgroundColor(themer.accentColor())
        button.setSelectedTextColor(themer.selectedTextColor())
        button.setSelectedDrawableTint(themer.selectedTextColor())
    }

    /**
     * Each reference is checked for initialisation, so this can run even if the session failed
     * before initLiveStream set the live-users path.
     */
    private fun removeFirebaseListeners() {
        if (::sessionLiveUsersRef.isInitialized) {
            liveUsersListener?.let { sessionLiveUsersRef.removeEventListener(it) }
            liveUsersChildListener?.let { sessionLiveUsersRef.removeEventListener(it) }
        }
        if (::liveSessionsRef.isInitialized) {
            liveSessionsListener?.let { liveSessionsRef.removeEventListener(it) }
        }
    }

    /**
     * Releases both subscription fields through the shared cable client.
     */
    private fun unsubscribeChannels() {
        Plato.cableClient.unsubscribe(sessionChannel)
        Plato.cableClient.unsubscribe(otherSubscription)
    }

    /**
     * Public so code holding this fragment can open a profile. The user is passed as its JSON
     * string, and the dialog tag is the user id.
     */
    fun showUserDialog(user: User) {

        val fragmentManager = activity?.supportFragmentManager
        if (fragmentManager != null) {
            val userProfileDialog = UserProfileDialog()
            val bundle = Bundle()
            ArgumentsHelper.putLevel(bundle, level)
            bundle.putString("user", user.toString())
            userProfileDialog.arguments = bundle
            userProfileDialog.applyStyle()
            userProfileDialog.show(fragmentManager, user.getId())
        }

    }

    /**
     * Passes the level, feature id and poll JSON as arguments and tags the dialog with the poll's
     * identity. Nothing is shown once the fragment has no activity.
     */
    override fun showPollDialog(poll: Poll) {

        val fragmentManager = activity?.supportFragmentManager
        if (fragmentManager != null) {

            val pollDialog = PollDialog()

            val bundle = Bundle()
            ArgumentsHelper.putLevel(bundle, level)
            bundle.putString("feature_id", featureId())
            bundle.putString("item", poll.toString())
            pollDialog.arguments = bundle
            pollDialog.applyStyle()
            pollDialog.show(fragmentManager, poll.identity)
        }
    }

}
