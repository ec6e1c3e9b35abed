/*
 * Drives the user profile, its badge panel and action cards, slot requests and the add-contact
 * screen against the stub server. The tests cover rendering, dropped late replies, event-driven
 * rebinding and the resulting server writes. Unlike ChatTest, no field calls setUp, so each test
 * resets the server and signs in as u1 itself. start builds any activity with the level extra plus
 * string extras. The helpers read visibility, text and adapters straight from the views, and
 * clickItem taps a row without laying out its list.
 */
package io.aida.plato.activities.connects

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.greenrobot.event.EventBus
import io.aida.plato.AppSession
import io.aida.plato.TestSupport
import io.aida.plato.activities.chats.ConversationModalActivity
import io.aida.plato.activities.my_calendar.MeetingsWithUserModalActivity
import io.aida.plato.activities.my_calendar.SelectSlotModalActivity
import io.aida.plato.activities.my_contacts.AddContactFragment
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.data.ContactTagRepository
import io.aida.plato.data.DataCallback
import io.aida.plato.data.UsersService
import io.aida.plato.models.User
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    /**
     * A getter over the shared server, which this class never resets in a field initialiser.
     */
    private val server get() = TestSupport.server

    private fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, String>): ActivityController<T> =
        Robolectric.buildActivity(type, Intent(TestSupport.context, type).putExtra("level", TestSupport.LEVEL)
            .also { intent -> extras.forEach { intent.putExtra(it.first, it.second) } }).setup()

    /** The profile as UserAdapter opens it, with a stale copy of the user that the server's copy replaces. */
    private fun profile(id: String) = start(UserModalActivity::class.java, "user" to JSONObject().put("id", id).put("name", "Old name").toString())
        .also { c -> TestSupport.waitFor { text(c.get(), R.id.profile_name) != "Old name" } }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun list(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)
    private fun clickItem(list: RecyclerView, position: Int) =
        list.adapter!!.let { a -> a.createViewHolder(list, 0).also { a.bindViewHolder(it, position) }.itemView.performClick() }

    @Test
    fun profileShowsTheServersCopyWithOnlyItsCardsAndRebindsOnItsOwnUpdates() {
        TestSupport.setUp()
        val chen = profile("u3").get()
        // u3's stored user fills each text view, including the standing title.
        assertEquals(listOf("Chen Wei", "Open to partnerships", "CTO", "Lumen Labs", "+65 8123 0000", "Builds sensor networks.", "Gold member"),
            listOf(R.id.profile_name, R.id.profile_status, R.id.profile_designation, R.id.profile_company, R.id.assistant_phone, R.id.about,
                R.id.standing_title).map { text(chen, it) })
        val cards = listOf(R.id.profile_status, R.id.phone_card, R.id.email_card, R.id.chat_card, R.id.assistant_phone_card, R.id.about_card,
            R.id.badge_card, R.id.sessions_card, R.id.standing_container, R.id.request_meeting_card, R.id.upcoming_meetings_card)
        // All eleven cards are visible for u3, whose record carries data for every one of them.
        assertTrue(cards.all { shown(chen, it) })
        // Two sessions and one badge come from u3's record.
        assertEquals(listOf(2, 1), listOf(R.id.sessions_list, R.id.badge_list).map { list(chen, it).adapter!!.itemCount })

        val ben = profile("u2").get()
        // u2's record yields only the phone and email cards; every other card is hidden.
        assertEquals(listOf(R.id.phone_card, R.id.email_card), cards.filter { shown(ben, it) })

        // The event carries a copy of u3 with a new name and User.modelType(). Only the profile
        // whose id matches rebinds, so u2's name stays as it was. Parsing the server record's text
        // first leaves the stored user unchanged.
        EventBus.getDefault().post(CommentPostedEvent(JSONObject(server.find("users", "u3").toString()).put("name", "Chen W.").toString(), User.modelType()))
        assertEquals(listOf("Chen W.", "Ben Okafor"), listOf(text(chen, R.id.profile_name), text(ben, R.id.profile_name)))
    }

    /** Does act while the server holds its replies (a moment lets the requests reach it), leaves the screen, then lets them through. */
    private fun leaveBeforeTheReply(act: () -> ActivityController<*>) {
        // Inside the lock, the activity's requests reach the server during the 200 ms sleep and
        // wait there. The screen is destroyed before the lock is released.
        synchronized(server) { act().also { Thread.sleep(200) }.pause().stop().destroy() }
        var replied = false
        // A later request that completes once the server is answering again. Waiting for it idles
        // the main looper while the held replies can reach the destroyed screen.
        UsersService(TestSupport.context, TestSupport.level).fetchUser("u1", DataCallback { replied = true })
        TestSupport.waitFor { replied }
    }

    @Test
    fun repliesArrivingAfterTheProfileOrContactScreenIsGoneAreDropped() {
        TestSupport.setUp()
        val tapBadges = { c: ActivityController<*> -> c.also { it.get().findViewById<View>(R.id.assign_badge_card).performClick() } }
        // The profile is gone before its own user fetch is answered.
        leaveBeforeTheReply { start(UserModalActivity::class.java, "user" to JSONObject().put("id", "u3").toString()) }
        val chen = profile("u3")
        // The badge list request is still held when the profile is destroyed. chen is not used
        // after this.
        leaveBeforeTheReply { tapBadges(chen) }
        val contact = start(ModalActivity::class.java, "fragment" to AddContactFragment::class.java.name, "feature_id" to "f-contacts",
            "contact" to JSONObject().put("user", server.find("users", "u3")).toString())
        // The add-contact screen gets the same treatment through its own assign-badge card.
        leaveBeforeTheReply { tapBadges(contact) }
    }

    @Test
    fun badgesPanelShowsTheUsersBadgesAndAssignBadgeGivesOneOfAllBadges() {
        TestSupport.setUp()
        val chen = profile("u3").get()
        chen.findViewById<View>(R.id.badge_click_view).performClick()
        // The user's badges open in a 3-column grid behind a mask; closing hides both again.
        assertTrue(shown(chen, R.id.badges_view) && shown(chen, R.id.mask))
        assertEquals(3, (list(chen, R.id.list).layoutManager as GridLayoutManager).spanCount)
        assertEquals(1, list(chen, R.id.list).adapter!!.itemCount)
        chen.findViewById<View>(R.id.close_view).performClick()
        assertTrue(!shown(chen, R.id.badges_view) && !shown(chen, R.id.mask))

        chen.findViewById<View>(R.id.assign_badge_card).performClick()
        // The loading overlay is visible straight after the click, before any reply.
        assertTrue(shown(chen, R.id.loading_overlay))
        TestSupport.waitFor { !shown(chen, R.id.loading_overlay) }
        // Assigning lists all 4 badges, against the 1 that u3 holds.
        assertEquals(4, list(chen, R.id.list).adapter!!.itemCount)
        clickItem(list(chen, R.id.list), 1)
        TestSupport.waitFor { list(chen, R.id.badge_list).adapter!!.itemCount == 2 }
        // Tapping row 1 gives u3 badge b2 as its second badge on the server, and the profile's
        // badge list grows to 2.
        assertEquals("b2", server.find("users", "u3")!!.getJSONArray("badges").getJSONObject(1).getString("id"))

        // Signing in again with a token other than token-u1 makes the next badge load fail. The
        // failure hides the overlay and shows the error toast.
        AppSession.signIn(TestSupport.context, TestSupport.level, server.find("users", "u1")!!, "expired")
        chen.findViewById<View>(R.id.assign_badge_card).performClick()
        TestSupport.waitFor { !shown(chen, R.id.loading_overlay) }
        assertEquals("Loading badges failed, please try again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun actionsOpenChatSlotsMeetingsImageDialerAndMail() {
        TestSupport.setUp()
        // An existing conversation between u1 and u3, so the chat card can pass its id.
        server.collection("conversations").put(JSONObject().put("id", "c9").put("user_ids", JSONArray().put("u1").put("u3")))
        val chen = profile("u3").get()
        // Clicks the view and returns the intent it started, or null if it started nothing.
        val started = { id: Int -> chen.findViewById<View>(id).performClick(); shadowOf(chen).nextStartedActivity }

        val chat = started(R.id.chat_card)
        assertEquals(ConversationModalActivity::class.java.name, chat.component!!.className)
        // The chat intent carries the found conversation id, the user's id and the display name.
        assertEquals(listOf("c9", "u3", "Chen Wei"), listOf("conversation_id", "to_id", "name").map { chat.getStringExtra(it) })
        val meetings = started(R.id.upcoming_meetings_card)
        // No slot requests with u3 exist yet, so the meetings screen gets an empty JSON array.
        assertEquals(listOf(MeetingsWithUserModalActivity::class.java.name, "[]"), listOf(meetings.component!!.className, meetings.getStringExtra("slot_requests")))
        assertEquals("Chen Wei", text(Robolectric.buildActivity(MeetingsWithUserModalActivity::class.java, meetings).setup().get(), R.id.modal_title))
        assertEquals("http://127.0.0.1/images/u3.png", started(R.id.profile_image).getStringExtra("url"))
        assertEquals("tel:+65 8123 4567", started(R.id.phone_card).data.toString())
        assertEquals("chen@example.com", started(R.id.email_card).getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // The request-meeting card opens the slot picker for u3's free slots.
        val picker = Robolectric.buildActivity(SelectSlotModalActivity::class.java, started(R.id.request_meeting_card)).setup().get()
        val slots = picker.findViewById<ViewGroup>(R.id.modal_container).getChildAt(0) as ListView
        TestSupport.waitFor { slots.adapter != null }
        // The list shows two formatted slots once their fetch has filled the adapter.
        assertEquals(listOf("Thu 5 Mar, 11:00 AM - 11:30 AM", "Fri 6 Mar, 9:00 AM - 9:30 AM"), List(slots.adapter.count) { slots.adapter.getItem(it) })
        slots.performItemClick(null, 1, 0)
        TestSupport.waitFor { picker.isFinishing }
        // Picking row 1 books slot sl3 on the server, and the picker finishes itself.
        assertTrue(server.find("slots", "sl3")!!.getBoolean("taken"))
    }

    @Test
    fun upcomingMeetingsListTheRequestsWithTheUserFetchedAgainAfterRequestingOne() {
        TestSupport.setUp()
        val profile = profile("u3")
        val started = { id: Int -> profile.get().findViewById<View>(id).performClick(); shadowOf(profile.get()).nextStartedActivity }
        val picker = Robolectric.buildActivity(SelectSlotModalActivity::class.java, started(R.id.request_meeting_card)).setup().get()
        val slots = picker.findViewById<ViewGroup>(R.id.modal_container).getChildAt(0) as ListView
        TestSupport.waitFor { slots.adapter != null }
        // Books row 0 so that a request with u3 exists before the profile returns.
        slots.performItemClick(null, 0, 0)
        TestSupport.waitFor { picker.isFinishing }
        // Pausing and resuming refetches the upcoming meetings; the fetching indicator hides when
        // they arrive.
        profile.pause().resume()
        TestSupport.waitFor { !shown(profile.get(), R.id.upcoming_meeting_fetching) }
        val meetings = Robolectric.buildActivity(MeetingsWithUserModalActivity::class.java, started(R.id.upcoming_meetings_card)).setup().get()
        val list = meetings.findViewById<ViewGroup>(R.id.modal_container).getChildAt(0) as ListView
        // The one request is listed as pending, with its slot time.
        assertEquals(listOf("Meeting with Asha Rao\nThu 5 Mar, 11:00 AM - 11:30 AM (pending)"), List(list.adapter.count) { list.adapter.getItem(it) })
    }

    @Test
    fun addContactsAssignBadgeCardShowsAllBadgesAndATapGivesOneToTheContact() {
        TestSupport.setUp()
        val screen = start(ModalActivity::class.java, "fragment" to AddContactFragment::class.java.name, "feature_id" to "f-contacts",
            "contact" to JSONObject().put("user", server.find("users", "u3")).toString()).get()
        screen.findViewById<View>(R.id.assign_badge_card).performClick()
        // On the add-contact screen, the card opens the panel once the badges arrive, with no
        // loading overlay left on top.
        TestSupport.waitFor { shown(screen, R.id.badges_view) }
        assertTrue(shown(screen, R.id.mask) && !shown(screen, R.id.loading_overlay))
        assertEquals(4, list(screen, R.id.list).adapter!!.itemCount)
        clickItem(list(screen, R.id.list), 1)
        // Tapping row 1 adds a second badge to u3 on the server.
        TestSupport.waitFor { server.find("users", "u3")!!.getJSONArray("badges").length() == 2 }
    }

    @Test
    fun addContactHighlightsOneCategoryPicksTagsForNewContactsAndSaves() {
        TestSupport.setUp()
        val open = { feature: String, user: String ->
            start(ModalActivity::class.java, "fragment" to AddContactFragment::class.java.name, "feature_id" to feature,
                "contact" to JSONObject().put("user", server.find("users", user)).toString()).get()
        }
        val screen = open("f-contacts", "u3")
        assertEquals("Chen Wei", text(screen, R.id.profile_name))
        assertTrue(shown(screen, R.id.assign_badge_card))
        screen.findViewById<View>(R.id.hot_container).performClick()
        screen.findViewById<View>(R.id.cold_container).performClick()
        // Only the last tapped category keeps a colour other than the plain "#f5f5f5" background,
        // so tapping cold replaces hot.
        assertEquals(listOf(false, false, true), listOf(R.id.hot_container, R.id.warm_container, R.id.cold_container)
            .map { (screen.findViewById<View>(it).background as GradientDrawable).color!!.defaultColor != Color.parseColor("#f5f5f5") })

        // The add button's behaviour depends on the cached tags, so the test waits for the tag
        // fetch before tapping it.
        TestSupport.waitFor { ContactTagRepository(screen, "f-contacts", TestSupport.level).cachedData().isNotEmpty() }
        val add = screen.findViewById<View>(R.id.add_btn)
        add.performClick()
        assertTrue(shown(screen, R.id.select_tag_container))
        add.performClick()
        assertTrue(!shown(screen, R.id.select_tag_container))
        // For a new contact, taps on add toggle the tag picker: open, closed, then open again.
        add.performClick()
        assertEquals(2, list(screen, R.id.tags_list).adapter!!.itemCount)
        clickItem(list(screen, R.id.tags_list), 0)
        screen.findViewById<EditText>(R.id.notes).setText("Met at the expo")
        screen.findViewById<View>(R.id.save_with_tags).performClick()
        // The toast and finishing happen at once; the server write arrives later, hence the wait.
        assertEquals(LocalizedStrings(screen, TestSupport.level).text("my_contact.message.add_success"), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        TestSupport.waitFor { server.all("contacts").isNotEmpty() }
        val saved = server.all("contacts").single()
        // Cold, the third category, is saved as "3" alongside the chosen tag t1 and the notes.
        assertEquals(listOf("u3", "Met at the expo", "t1", "3"), listOf(saved.getJSONObject("user").getString("id"), saved.getString("notes"),
            saved.getJSONArray("tags").getJSONObject(0).getString("id"), saved.getString("category")))

        val again = open("f-contacts", "u3")
        TestSupport.waitFor { ContactTagRepository(again, "f-contacts", TestSupport.level).cachedData().isNotEmpty() }
        again.findViewById<View>(R.id.add_btn).performClick()
        // u3 is now a saved contact, so add finishes the screen without opening the tag picker.
        assertTrue(again.isFinishing && !shown(again, R.id.select_tag_container))

        val self = open("f-none", "u1")
        // The signed-in user's own card under f-none offers no badge assignment.
        assertTrue(!shown(self, R.id.assign_badge_card))
        // An event of User.updateEventType() for the shown user rebinds its name on this screen.
        EventBus.getDefault().post(CommentPostedEvent(JSONObject(server.find("users", "u1").toString()).put("name", "Asha R.").toString(), User.updateEventType()))
        assertEquals("Asha R.", text(self, R.id.profile_name))
        self.findViewById<View>(R.id.add_btn).performClick()
        assertTrue(self.isFinishing)
    }
}
