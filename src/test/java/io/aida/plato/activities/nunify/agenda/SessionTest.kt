/*
 * Drives NunifySessionModalActivity under Robolectric against a StubServer, a Firebase realtime
 * database and a stub session channel, and checks what the session screen shows and sends. Each
 * test calls open. It seeds the stub server, clears the database tree, optionally writes live
 * users, builds the activity and waits for the channel-connected event in PosthogService.captured.
 * Tests then push state in three ways: database writes, broadcasts through send, and clicks or
 * direct HTTP posts. They poll views with waitFor. The controller field holds the one activity
 * that view, fragment and stream read, and close tears it down after each test.
 */
package io.aida.plato.activities.nunify.agenda

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app
import de.greenrobot.event.EventBus
import io.aida.plato.AppSession
import io.aida.plato.TestSupport
import io.aida.plato.TestSupport.waitFor
import io.aida.plato.activities.nunify.agenda.broadcast_types.AgoraLiveStream
import io.aida.plato.activities.nunify.agenda.broadcast_types.LiveStream
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.app.R
import io.aida.plato.common.dialogs.polls.PollDialog
import io.aida.plato.common.dialogs.users.UserProfileDialog
import io.aida.plato.components.events.ItemEvent
import io.aida.plato.services.PosthogService
import io.aida.plato.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.Base64

/**
 * Robolectric runs the activity on a paused main looper, so tests advance posted work with idle
 * and poll results that arrive off the main thread with waitFor.
 */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Assigned by open or directly by a test; liveUser and send read it, so they may only be
     * called after one of those.
     */
    private lateinit var server: StubServer
    /**
     * Null until open builds the activity; view, fragment and stream dereference it with !!, so
     * they fail if nothing was opened.
     */
    private var controller: ActivityController<NunifySessionModalActivity>? = null
    /**
     * Resolved on every access from the app named nunify-fb, so all test writes go to that app's
     * database at this URL.
     */
    private val db get() = Firebase.database(Firebase.app("nunify-fb"), "https://project-db.example/")
    /**
     * Looked up on each access among the attached fragments; first throws NoSuchElementException
     * when no SessionFragment is attached.
     */
    private val fragment get() = controller!!.get().supportFragmentManager.fragments.first { it is SessionFragment } as SessionFragment
    /**
     * Reads the fragment's private liveStream field by reflection on every access, so the tests
     * can check playing, hand and muted on the stream the fragment holds at that moment.
     */
    private val stream get() = SessionFragment::class.java.getDeclaredField("liveStream").apply { isAccessible = true }.get(fragment) as LiveStream

    /**
     * The greenrobot EventBus dispatches by the parameter type of methods named onEvent, so while
     * this object is registered every CommentPostedEvent is collected in posted.
     */
    class Events {
        val posted = ArrayList<CommentPostedEvent>()
        fun onEvent(event: CommentPostedEvent) { posted.add(event) }
    }

    /**
     * Every intent carries the level extra first; the pairs are added after it, so a pair keyed
     * "level" would overwrite it.
     */
    private fun intent(vararg extras: Pair<String, String>) = Intent(TestSupport.context, NunifySessionModalActivity::class.java)
        .putExtra("level", TestSupport.LEVEL).apply { extras.forEach { putExtra(it.first, it.second) } }

    /** Opens the session as the agenda does, after the realtime database shows liveUsers (user id to hand state). */
    private fun open(id: String, user: String? = "u1", vararg liveUsers: Pair<String, Int>): NunifySessionModalActivity {
        // setUp is called with the user, which may be null, and returns the stub server that the
        // other helpers use.
        server = TestSupport.setUp(user)
        // With no user the stored session is cleared, so the activity starts signed out; open then
        // skips the channel wait below.
        if (user == null) AppSession.signOut(TestSupport.context, TestSupport.level)
        // Clearing orgs removes live users and live_sessions entries left by an earlier open or
        // test, before this open writes its own live users.
        db.getReference("orgs").setValue(null)
        // Resets the server time offset to 0 so elapsed times start from the device clock;
        // liveStateComesFromTheRealtimeDatabase later raises it to 5000.
        db.getReference(".info/serverTimeOffset").setValue(0L)
        // Live users are written before the activity is built, so they are already present when it
        // first reads the tree.
        liveUsers.forEach { liveUser(id, it.first, it.second) }
        // Cleared so that the wait below, and later checks on captured, only see what this open
        // records.
        PosthogService.captured.clear()
        // setup runs create, start and resume in one call;
        // loadsTheSessionOrShowsRetryWhichLoadsAgain shows that both item_id and feature_id are
        // required.
        controller = Robolectric.buildActivity(NunifySessionModalActivity::class.java, intent("item_id" to id, "feature_id" to "f-agenda")).setup()
        // Signed-in opens block until the session channel reports connected; a signed-out open has
        // no channel to wait for, since it either shows retry or finishes.
        if (user != null) waitFor { "session-channel-connected" in PosthogService.captured }
        return controller!!.get()
    }

    /**
     * A null hand writes null, which deletes the user's node. Otherwise the helper stores the id,
     * the name looked up in the stub users collection and hand_state. The !! fails for a user
     * missing from the stub data.
     */
    private fun liveUser(session: String, user: String, hand: Int?) = db.getReference("orgs/org1/slive_users/$session/$user")
        .setValue(hand?.let { mapOf("user" to mapOf("id" to user, "name" to server.find("users", user)!!.getString("name")), "hand_state" to it) })

    /**
     * Broadcasts the JSON message to every SessionChannel subscription whose session_id matches;
     * the message's k key picks how the screen handles it, as the tests below show.
     */
    private fun send(session: String, message: String) = server.cable.broadcast("SessionChannel", { it.optString("session_id") == session }, JSONObject(message))

    private fun view(id: Int) = controller!!.get().findViewById<View>(id)
    /**
     * Reads the text of every direct child, so a group holding any non-TextView child fails with
     * ClassCastException.
     */
    private fun texts(id: Int) = (view(id) as ViewGroup).let { g -> List(g.childCount) { (g.getChildAt(it) as TextView).text.toString() } }
    /**
     * Advances the main looper's clock by ms and runs everything that falls due, which drives
     * animations and timers without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The text is set before the click, so the send handler reads the new text.
     */
    private fun write(edit: Int, send: Int, text: String) = (view(edit) as EditText).setText(text).also { view(send).performClick() }

    @After
    fun close() {
        // The safe calls make this a no-op when no activity was built.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun loadsTheSessionOrShowsRetryWhichLoadsAgain() {
        server = TestSupport.setUp()
        // Each build must throw during setup: the first lacks feature_id and the second lacks
        // item_id.
        assertThrows(RuntimeException::class.java) { Robolectric.buildActivity(NunifySessionModalActivity::class.java, intent("item_id" to "s1")).setup() }
        assertThrows(RuntimeException::class.java) { Robolectric.buildActivity(NunifySessionModalActivity::class.java, intent("feature_id" to "f-agenda")).setup() }

        // s9 is not yet in the stub sessions and nobody is signed in, so the first load ends on
        // the retry overlay with one toast, and both the loading overlay and the top bar are
        // hidden.
        open("s9", user = null)
        waitFor { view(R.id.retry_overlay).visibility == View.VISIBLE }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(View.GONE, view(R.id.loading_overlay).visibility)
        assertEquals(View.GONE, view(R.id.nunify_session_top_bar).visibility)

        // Signing in and adding s9 before the retry click lets the second load succeed.
        AppSession.signIn(TestSupport.context, TestSupport.level, server.find("users", "u1")!!, "token-u1")
        server.collection("sessions").put(JSONObject().put("id", "s9").put("feature_id", "f-agenda").put("title", "Late addition"))
        view(R.id.retry).performClick()
        // The loading overlay is shown at once on the click, before the request returns.
        assertEquals(View.VISIBLE, view(R.id.loading_overlay).visibility)
        waitFor { "session-channel-connected" in PosthogService.captured }
        assertEquals(View.VISIBLE, view(R.id.nunify_session_top_bar).visibility)
        assertEquals(View.VISIBLE, view(R.id.constraint_layout_container).visibility)
        assertEquals(View.GONE, view(R.id.retry_overlay).visibility)
        assertEquals(View.GONE, view(R.id.loading_overlay).visibility)
        assertEquals(listOf("Late addition"), texts(R.id.session_info_container))

        // An ItemEvent on the bus also reloads: the overlay shows synchronously and hides once the
        // load ends.
        EventBus.getDefault().post(ItemEvent())
        assertEquals(View.VISIBLE, view(R.id.loading_overlay).visibility)
        waitFor { view(R.id.loading_overlay).visibility == View.GONE }
    }

    @Test
    fun aTurnToLandscapeKeepsTheScreenAndHidesTheTopBarUntilPortrait() {
        val activity = open("s1")
        // Applies a copy of the current configuration in which only the orientation differs.
        fun turn(orientation: Int) = controller!!.configurationChange(Configuration(activity.resources.configuration).also { it.orientation = orientation })
        turn(Configuration.ORIENTATION_LANDSCAPE)
        // The same instance after the change means the activity handled it in place instead of
        // being recreated.
        assertTrue(controller!!.get() === activity)
        assertEquals(View.GONE, view(R.id.nunify_session_top_bar).visibility)
        turn(Configuration.ORIENTATION_PORTRAIT)
        assertEquals(View.VISIBLE, view(R.id.nunify_session_top_bar).visibility)
    }

    @Test
    fun eachSegmentedButtonShowsExactlyItsSection() {
        // u2 is live with hand 1, so the people section has one row.
        open("s1", "u1", "u2" to 1)
        val sections = listOf(
            R.id.session_info_button to R.id.session_info_container, R.id.session_chat_button to R.id.session_chat_container,
            R.id.session_qanda_button to R.id.session_qanda_container, R.id.session_polls_button to R.id.session_polls_container,
            R.id.session_people_button to R.id.session_people_container)
        // Entries pair with sections by position in map insertion order; chat and Q&A are read
        // from their inner lists rather than their containers.
        val content = mapOf(R.id.session_info_container to listOf("Opening keynote", "The year ahead, by the organisers."),
            R.id.session_chat_list to listOf("Ben Okafor: Hello from row three!"), R.id.session_qanda_list to listOf("Will the slides be shared? (3)"),
            R.id.session_polls_container to listOf("Which track next?: Design 4, Data 2"), R.id.session_people_container to listOf("Ben Okafor"))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE), sections.map { view(it.second).visibility })
        // Reversed, so the first click is on a non-default button and proves that a click switches
        // visibility; info is clicked last.
        for ((section, rows) in sections.zip(content.entries).reversed()) {
            view(section.first).performClick()
            // Exactly the clicked section is VISIBLE and the other four are GONE.
            assertEquals(sections.map { if (it == section) View.VISIBLE else View.GONE }, sections.map { view(it.second).visibility })
            waitFor { texts(rows.key) == rows.value }
        }
    }

    @Test
    fun reactionsAreSentAndFloatAtMost21AtOnce() {
        open("s1")
        // One clap, then 24 clicks cycling laugh, love and thumbs up: 25 reactions, 8 of each
        // cycled type.
        view(R.id.reaction_clap).performClick()
        repeat(24) { view(listOf(R.id.reaction_laugh, R.id.reaction_love, R.id.reaction_thumbs_up)[it % 3]).performClick() }
        val hearts = view(R.id.hearts_view) as ViewGroup
        // 25 taps but only 21 floating views, the cap for one moment.
        assertEquals(21, hearts.childCount)
        // The first four floats keep click order: clap, then laugh, love and thumbs up.
        assertEquals(listOf(R.drawable.emoji_clap, R.drawable.emoji_laugh, R.drawable.emoji_love, R.drawable.emoji_thumbs_up),
            (0..3).map { shadowOf((hearts.getChildAt(it) as ImageView).drawable).createdFromResId })
        // After a second, one more love tap: 26 reactions in all, love now 9.
        idle(1000)
        view(R.id.reaction_love).performClick()
        // The bar is still visible 2900 ms after the last tap and gone 200 ms later.
        idle(2900)
        assertEquals(View.VISIBLE, view(R.id.nunify_session_agora_reactions_bar).visibility)
        idle(200)
        assertEquals(View.GONE, view(R.id.nunify_session_agora_reactions_bar).visibility)
        // Every tap reaches the server, including those that got no floating view: 1 clap + 8
        // laugh + 9 love + 8 thumbs-up = 26.
        waitFor { server.all("session_reactions").size == 26 }
        assertEquals(mapOf("s1 u1 clap" to 1, "s1 u1 laugh" to 8, "s1 u1 love" to 9, "s1 u1 thumbs-up" to 8),
            server.all("session_reactions").groupingBy { r -> listOf("session_id", "user_id", "type").joinToString(" ") { r.getString(it) } }.eachCount())
    }

    @Test
    fun liveStateComesFromTheRealtimeDatabase() {
        // u2 is live with hand 1, so the count reads 1 before any change.
        open("s2", "u1", "u2" to 1)
        waitFor { view(R.id.num_people_text).let { it as TextView }.text == "1" }
        // A 5000 ms server offset adds five seconds to the elapsed time.
        db.getReference(".info/serverTimeOffset").setValue(5000L)
        // Starts the write in the first half of a wall-clock second, so the value read after the
        // 900 ms idle lands on a predictable whole second.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10)
        // 3720 s is 1 h 2 min, and with the 5 s offset the timer reads 01:02:05.
        db.getReference("orgs/org1/live_sessions/s2").setValue(Instant.now().minusSeconds(3720).toString())
        // A start time under live_sessions makes the stream play.
        waitFor { stream.playing }
        idle(900)
        assertEquals("01:02:05", (view(R.id.session_elapsed_timer) as TextView).text.toString())
        assertEquals(View.VISIBLE, view(R.id.session_live_now_text).visibility)
        // A rewritten start time restarts the timer from it.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10)
        // 60 s plus the 5 s offset gives 00:01:05, so the timer restarts from the new start time
        // and not from the old one.
        db.getReference("orgs/org1/live_sessions/s2").setValue(Instant.now().minusSeconds(60).toString())
        idle(900)
        assertEquals("00:01:05", (view(R.id.session_elapsed_timer) as TextView).text.toString())
        // Deleting the start time stops the stream; the timer becomes INVISIBLE and keeps its
        // space, while the live-now label becomes GONE.
        db.getReference("orgs/org1/live_sessions/s2").setValue(null)
        waitFor { !stream.playing }
        assertEquals(View.INVISIBLE, view(R.id.session_elapsed_timer).visibility)
        assertEquals(View.GONE, view(R.id.session_live_now_text).visibility)

        val agora = stream as AgoraLiveStream
        // hand_state 0 maps to lowered, 2 to allowed and 3 to ended; the repeated values show that
        // changes back and forth each take effect.
        for ((state, hand) in listOf(0 to "lowered", 2 to "allowed", 0 to "lowered", 3 to "ended", 2 to "allowed")) {
            liveUser("s2", "u1", state)
            waitFor { agora.hand == hand }
        }
        // u1 now has a live node too, so two people are counted.
        assertEquals("2", (view(R.id.num_people_text) as TextView).text.toString())
        // Deleting u2's node brings the count back to 1.
        liveUser("s2", "u2", null)
        waitFor { (view(R.id.num_people_text) as TextView).text == "1" }
    }

    @Test
    fun sessionChannelMessagesReachChatReactionsQuestionsStreamAndPolls() {
        open("s2")
        // Waits for the seeded chat post and question to load before broadcasting.
        waitFor { texts(R.id.session_chat_list).size == 1 && texts(R.id.session_qanda_list).size == 1 }
        val events = Events().also { EventBus.getDefault().register(it) }
        // m1 comes from u1, the signed-in user, and does not appear; m2 from u2 is listed above
        // the seeded post.
        send("s2", """{"k":"c","d":{"id":"m1","description":"Mine","author":{"id":"u1","name":"Asha Rao"}}}""")
        send("s2", """{"k":"c","d":{"id":"m2","description":"Can you hear us?","author":{"id":"u2","name":"Ben Okafor"}}}""")
        waitFor { texts(R.id.session_chat_list) == listOf("Ben Okafor: Can you hear us?", "Asha Rao: Is the stage mic on?") }
        // q9 with 1 vote is listed after the seeded question with 5.
        send("s2", """{"k":"q","d":{"id":"q9","text":"When is the break?","up_votes":1}}""")
        waitFor { texts(R.id.session_qanda_list) == listOf("Who is on the panel? (5)", "When is the break? (1)") }

        // Messages arrive in order: oneself's reaction and mute-all, and another's mute-one, change nothing before the marker.
        val agora = stream as AgoraLiveStream
        // The laugh from u2 is the marker. Once its single heart shows, the three earlier messages
        // have been handled, yet they added no heart and left muted false.
        listOf("""{"k":"e","t":"clap","u":"u1"}""", """{"k":"ma","u":"u1"}""", """{"k":"am","u":"u2"}""", """{"k":"e","t":"laugh","u":"u2"}""").forEach { send("s2", it) }
        waitFor { (view(R.id.hearts_view) as ViewGroup).childCount == 1 }
        assertFalse(agora.muted)
        // A ma from u2 mutes, an au naming u1 unmutes and an am naming u1 mutes; each step waits
        // for its state before the next message is sent.
        for ((message, muted) in listOf("""{"k":"ma","u":"u2"}""" to true, """{"k":"au","u":"u1"}""" to false, """{"k":"am","u":"u1"}""" to true)) {
            send("s2", message)
            waitFor { agora.muted == muted }
        }

        val poll = JSONObject("""{"id":"poll9","session_id":"s2","question":"Coffee or tea?","options":[{"text":"Coffee","votes":1}]}""")
        // The poll is stored on the stub server before it is broadcast.
        server.collection("session_polls").put(poll)
        // A new poll id opens a PollDialog tagged with that id and adds the poll to the polls
        // section.
        send("s2", """{"k":"p","d":$poll}""")
        waitFor { controller!!.get().supportFragmentManager.findFragmentByTag("poll9") is PollDialog }
        waitFor { texts(R.id.session_polls_container) == listOf("Coffee or tea?: Coffee 1") }
        // Broadcasting the same id again with 2 votes updates the existing row instead of adding
        // one.
        poll.getJSONArray("options").getJSONObject(0).put("votes", 2)
        send("s2", """{"k":"p","d":$poll}""")
        waitFor { texts(R.id.session_polls_container) == listOf("Coffee or tea?: Coffee 2") }
        // Only one poll CommentPostedEvent was posted, carrying 2 votes, so the first broadcast of
        // poll9 posted none.
        assertEquals(listOf("poll" to 2), events.posted.map { it.type to JSONObject(it.data).getJSONArray("options").getJSONObject(0).getInt("votes") })
        EventBus.getDefault().unregister(events)
    }

    @Test
    fun signsInToTheRealtimeDatabaseWithTheServersTokenOrClosesWithoutAUser() {
        val auth = FirebaseAuth.getInstance(Firebase.app("nunify-fb"))
        // Signs in beforehand as u2 with an unsigned token whose payload names uid u2, so the open
        // below has to replace a different signed-in user.
        auth.signInWithCustomToken("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"uid":"u2"}""".toByteArray()) + ".")
        open("s1")
        // After opening as u1, the auth user is u1 and fire-token-success was captured.
        assertEquals("u1", auth.currentUser!!.uid)
        assertTrue("fire-token-success" in PosthogService.captured)
        // close pauses, stops and destroys the activity but leaves auth signed in as u1.
        close()
        open("s1")
        // With u1 already signed in, only fire-token-exists is captured, so no second sign-in
        // takes place.
        assertEquals(listOf("fire-token-exists"), PosthogService.captured.filter { it.startsWith("fire-token") })
        close()
        // With no user, the activity finishes itself and toasts the reason.
        open("s1", user = null)
        waitFor { controller!!.get().isFinishing }
        assertEquals("No registered user", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensProfileAndPollDialogsAndPausesLiveWork() {
        val activity = open("s1", "u1", "u2" to 1)
        waitFor { texts(R.id.session_people_container) == listOf("Ben Okafor") && texts(R.id.session_polls_container).size == 1 }
        (view(R.id.session_people_container) as ViewGroup).getChildAt(0).performClick()
        // Tapping the people row opens a UserProfileDialog tagged with the user id.
        waitFor { activity.supportFragmentManager.findFragmentByTag("u2") is UserProfileDialog }
        val profile = activity.supportFragmentManager.findFragmentByTag("u2") as UserProfileDialog
        // The dialog receives the tapped user and the level.
        assertEquals("Ben Okafor" to TestSupport.LEVEL, profile.user.getName() to profile.arguments!!.getString("level"))
        (view(R.id.session_polls_container) as ViewGroup).getChildAt(0).performClick()
        // Tapping the poll row opens a PollDialog tagged with the poll id.
        waitFor { activity.supportFragmentManager.findFragmentByTag("poll1") is PollDialog }
        val poll = activity.supportFragmentManager.findFragmentByTag("poll1") as PollDialog
        assertEquals("f-agenda" to "Which track next?", poll.arguments!!.getString("feature_id") to poll.poll.question())

        // Goes live now, so the stream is playing before the pause.
        db.getReference("orgs/org1/live_sessions/s1").setValue(Instant.now().toString())
        waitFor { stream.playing }
        // Pause stops playback at once. The asserts below show it also stops listening: u1's hand
        // write and u2's love reaction sent while paused leave the count at 1 and no hearts.
        controller!!.pause()
        assertFalse(stream.playing)
        liveUser("s1", "u1", 1)
        send("s1", """{"k":"e","t":"love","u":"u2"}""")
        idle(1000)
        assertEquals("1", (view(R.id.num_people_text) as TextView).text.toString())
        assertEquals(0, (view(R.id.hearts_view) as ViewGroup).childCount)

        // Cleared so the wait sees a fresh channel-connected from resume, which shows that the
        // channel reconnects.
        PosthogService.captured.clear()
        controller!!.resume()
        waitFor { stream.playing && "session-channel-connected" in PosthogService.captured }
        // After resume, the database state written during the pause is read: the count is 2.
        assertEquals("2", (view(R.id.num_people_text) as TextView).text.toString())
        // Reactions sent after the resume float again.
        send("s1", """{"k":"e","t":"love","u":"u2"}""")
        waitFor { (view(R.id.hearts_view) as ViewGroup).childCount == 1 }
    }

    @Test
    fun chatPostIsSentAndShownAtTheTopButBlankTextIsRefused() {
        open("s1")
        // Waits for the seeded chat post.
        waitFor { texts(R.id.session_chat_list).size == 1 }
        // Whitespace-only text is refused with a toast and nothing is posted.
        write(R.id.session_chat_edit, R.id.session_chat_send, "  ")
        assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast())
        write(R.id.session_chat_edit, R.id.session_chat_send, "Great talk")
        // The new post shows at the top under the signed-in user's name.
        waitFor { texts(R.id.session_chat_list) == listOf("Asha Rao: Great talk", "Ben Okafor: Hello from row three!") }
        assertEquals("", (view(R.id.session_chat_edit) as EditText).text.toString())
        // drop(2) skips the first two stored posts, so exactly one post must remain: the one sent
        // here, with none from the whitespace attempt.
        assertEquals(listOf("s1 u1 Great talk"), server.all("session_posts").drop(2).map { it.getString("session_id") + " " + it.getJSONObject("author").getString("id") + " " + it.getString("description") })
    }

    @Test
    fun questionIsAskedAndUpVotedOnceWhichResortsTheList() {
        open("s1")
        // q9 has 3 votes, tying with the seeded question, and is listed after it.
        val asked = JSONObject("""{"id":"q9","session_id":"s1","text":"Is there a break?","up_votes":3}""")
        server.collection("session_questions").put(asked)
        send("s1", """{"k":"q","d":$asked}""")
        waitFor { texts(R.id.session_qanda_list) == listOf("Will the slides be shared? (3)", "Is there a break? (3)") }
        (view(R.id.session_qanda_list) as ViewGroup).getChildAt(1).performClick()
        // Tapping q9 (row 1) raises it to 4 and moves it to the top.
        waitFor { texts(R.id.session_qanda_list) == listOf("Is there a break? (4)", "Will the slides be shared? (3)") }
        (view(R.id.session_qanda_list) as ViewGroup).getChildAt(0).performClick()
        // A second tap on q9, now row 0, only toasts.
        waitFor { ShadowToast.getTextOfLatestToast() == "already voted" }
        write(R.id.session_qanda_edit, R.id.session_qanda_send, "Where is lunch?")
        // A new question starts at 0 votes and goes last.
        waitFor { texts(R.id.session_qanda_list) == listOf("Is there a break? (4)", "Will the slides be shared? (3)", "Where is lunch? (0)") }
        // The server kept 4, so the repeated tap was not counted.
        assertEquals(4, server.find("session_questions", "q9")!!.getInt("up_votes"))
    }

    @Test
    fun pollOptionIsVotedOnceAndTheDialogShowsTheNewCounts() {
        val activity = open("s1")
        waitFor { texts(R.id.session_polls_container).size == 1 }
        (view(R.id.session_polls_container) as ViewGroup).getChildAt(0).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("poll1") is PollDialog }
        // Looked up anew on each call, so the checks read whatever view the dialog holds at that
        // moment.
        val rows = { ((activity.supportFragmentManager.findFragmentByTag("poll1") as PollDialog).view!! as ViewGroup).getChildAt(0) as ViewGroup }
        // Child 2 is the Data row: voting raises it from 2 to 3 in both the dialog and the
        // section.
        rows().getChildAt(2).performClick()
        waitFor { (rows().getChildAt(2) as TextView).text == "Data 3" && texts(R.id.session_polls_container) == listOf("Which track next?: Design 4, Data 3") }
        // A second vote, this time on Design, is refused, and Design stays at 4.
        rows().getChildAt(1).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "already voted" }
        assertEquals("Design 4", (rows().getChildAt(1) as TextView).text.toString())
        // One stored vote: poll1 by u1 with option 1, which is the row at child index 2.
        assertEquals(listOf("poll1 u1 1"), server.all("session_poll_votes").map { it.getString("item_id") + " " + it.getString("user_id") + " " + it.getInt("option") })
    }

    @Test
    fun anotherUsersOpenScreenReceivesThePostQuestionAndVoteLive() {
        // Opened as u2, so the posts made below as u1 arrive from another user.
        open("s1", "u2")
        waitFor { listOf(R.id.session_chat_list, R.id.session_qanda_list, R.id.session_polls_container).all { texts(it).size == 1 } }
        // Each body is posted as u1 (Authorization token-u1) straight to the stub API, bypassing
        // this screen.
        for ((path, body) in listOf("sessions/s1/posts" to """{"description":"Hi all"}""", "sessions/s1/questions" to """{"text":"Where is lunch?"}""",
                "polls/poll1/votes" to """{"option":0}""")) {
            (URL(server.apiUrl + "/organisations/org1/features/f-agenda/" + path).openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Token token-u1")
                outputStream.use { it.write(body.toByteArray()) }
                // Each POST must answer 200 before the next one is sent.
                assertEquals(200, responseCode)
            }
        }
        // u2's screen shows u1's post on top, the new question last at 0 votes, and Design raised
        // from 4 to 5.
        waitFor { texts(R.id.session_chat_list) == listOf("Asha Rao: Hi all", "Ben Okafor: Hello from row three!") }
        waitFor { texts(R.id.session_qanda_list) == listOf("Will the slides be shared? (3)", "Where is lunch? (0)") }
        waitFor { texts(R.id.session_polls_container) == listOf("Which track next?: Design 5, Data 2") }
    }
}
