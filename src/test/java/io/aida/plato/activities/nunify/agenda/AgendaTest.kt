/*
 * Shows AgendaFragment inside ModalActivity for feature f-agenda and checks four sessions against
 * the stub server. The tests cover card rendering, search with track and place filters, where a
 * tap leads depending on access and registration, and opening places. Each test instance resets
 * the server and builds the screen in its fields, and init blocks until the adapter is set. Cards
 * are read by laying out the list again on every call, so filter changes show up right away.
 */
package io.aida.plato.activities.nunify.agenda

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.greenrobot.event.EventBus
import io.aida.plato.AppSession
import io.aida.plato.TestSupport
import io.aida.plato.activities.blog.LocationModalActivity
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.activities.nunify.event_home.EventHomeModalActivity
import io.aida.plato.activities.nunify.event_registration.EventRegistrationFormModalActivity
import io.aida.plato.app.R
import io.aida.plato.core.events.LevelEvent
import io.aida.plato.models.Location
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Collects LevelEvents that EventBus delivers to its onEvent method while it is registered.
 */
class LevelEvents {
    val received = ArrayList<LevelEvent>()
    fun onEvent(event: LevelEvent) { received.add(event) }
}

@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    private val server = TestSupport.setUp()
    private val controller = Robolectric.buildActivity(ModalActivity::class.java, Intent(TestSupport.context, ModalActivity::class.java)
        .putExtra("level", TestSupport.LEVEL).putExtra("feature_id", "f-agenda").putExtra("fragment", AgendaFragment::class.java.name)).setup()
    private val activity = controller.get()
    private val list: RecyclerView = activity.findViewById(R.id.list)

    init {
        // The adapter is set only after the sessions have arrived from the server.
        TestSupport.waitFor { list.adapter != null }
    }

    private fun card(position: Int): View {
        // An exact 1080×8000 size gives room for every card. Without a layout,
        // findViewHolderForAdapterPosition returns null and the !! fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(card: View, id: Int) = card.findViewById<TextView>(id).text.toString()
    private fun visibility(card: View, id: Int) = card.findViewById<View>(id).visibility
    private fun badgeColor(card: View) = (card.findViewById<View>(R.id.track_badge).background as GradientDrawable).color!!.defaultColor

    @Test
    fun listsTheFeatureSessionsWithTimesPlacesLiveAndTrackBadges() {
        assertEquals(4, list.adapter!!.itemCount)
        val keynote = card(0)
        assertEquals("Opening keynote", text(keynote, R.id.title))
        assertEquals("10:00 AM - 11:00 AM", text(keynote, R.id.time))
        // A session without a place keeps its place row INVISIBLE, holding its space without
        // showing it.
        assertEquals(View.INVISIBLE, visibility(keynote, R.id.location_container))
        assertEquals(View.GONE, visibility(keynote, R.id.live_now))
        assertEquals(View.GONE, visibility(keynote, R.id.track_badge))

        val design = card(2)
        assertEquals("1:30 PM - 2:30 PM", text(design, R.id.time))
        assertEquals("Hall A", text(design, R.id.location))
        // Only card 2 is marked live now; card 3 is not.
        assertEquals(View.VISIBLE, visibility(design, R.id.live_now))
        assertEquals("Design", text(design, R.id.track_name))
        assertEquals(Color.BLACK, design.findViewById<TextView>(R.id.track_name).currentTextColor)

        val data = card(3)
        assertEquals(View.GONE, visibility(data, R.id.live_now))
        assertEquals(Color.parseColor("#ff6f00"), badgeColor(data))
        // The track name is black on card 2's badge and white on card 3's, so its text colour
        // follows the badge colour.
        assertEquals(Color.WHITE, data.findViewById<TextView>(R.id.track_name).currentTextColor)
        assertEquals(Color.parseColor("#ffeb3b"), badgeColor(card(2)))
    }

    private fun titles() = (0 until list.adapter!!.itemCount).map { text(card(it), R.id.title) }
    private fun check(id: Int, item: Int) {
        activity.findViewById<View>(id).performClick()
        // Each tap toggles one choice in the dialog; later taps add to the choices already made.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    @Test
    fun searchTracksAndPlacesNarrowTogetherAndStayWhenTheScreenReturns() {
        val search = activity.findViewById<EditText>(R.id.search)
        search.setText("PANEL")
        // The search ignores case, so "PANEL" finds its one session.
        assertEquals(listOf("Ask the panel"), titles())
        search.setText(" ")
        // Whitespace-only text counts as no search and shows all 4 sessions.
        assertEquals(4, list.adapter!!.itemCount)
        check(R.id.tracks, 0)
        assertEquals(listOf("Designing for events"), titles())
        check(R.id.tracks, 1)
        // Tracks combine with or: the two chosen tracks show both of their sessions.
        assertEquals(listOf("Designing for events", "Data at scale"), titles())
        check(R.id.locations, 1)
        // A place narrows the track result further, and the search then narrows it to nothing.
        assertEquals(listOf("Data at scale"), titles())
        search.setText("design")
        assertEquals(0, list.adapter!!.itemCount)

        // Back on the screen: the sessions are fetched again and the filters set still apply to them.
        search.setText("")
        // s5 copies s4's track and place, so with the filters still set the refetched list holds
        // two sessions.
        server.collection("sessions").put(JSONObject(server.find("sessions", "s4").toString()).put("id", "s5").put("title", "Garden talks"))
        controller.pause().resume()
        TestSupport.waitFor { list.adapter!!.itemCount == 2 }
        search.setText("garden")
        assertEquals(listOf("Garden talks"), titles())
    }

    @Test
    fun tapOpensTheSessionWithAccessElseRegistration() {
        card(2).performClick()
        // While signed in with access, the tap opens the session itself.
        val session = shadowOf(activity).nextStartedActivity
        assertEquals(NunifySessionModalActivity::class.java.name, session.component!!.className)
        assertEquals("s3", session.getStringExtra("item_id"))
        assertEquals("f-agenda", session.getStringExtra("feature_id"))

        // No access, no registration: the event home, forwarding to Register, and a LevelEvent.
        val events = LevelEvents().also { EventBus.getDefault().register(it) }
        AppSession.signOut(TestSupport.context, TestSupport.level)
        card(2).performClick()
        // Unregistered right after the tap, so the collector never outlives this test.
        EventBus.getDefault().unregister(events)
        // The event home is started from the application context, not the agenda activity, which
        // is why it is read from the Application shadow.
        val home = shadowOf(TestSupport.context as Application).nextStartedActivity
        assertEquals(EventHomeModalActivity::class.java.name, home.component!!.className)
        assertEquals("Register", home.getStringExtra("forward_to"))
        // Exactly one LevelEvent is posted, carrying this level.
        assertEquals(TestSupport.level, events.received.single().level)

        // The event home forwards to the form, which registers the signed-in user.
        AppSession.signIn(TestSupport.context, TestSupport.level, server.find("users", "u1")!!, "token-u1")
        val homeActivity = Robolectric.buildActivity(EventHomeModalActivity::class.java, home).setup().get()
        val form = shadowOf(homeActivity).nextStartedActivity
        assertEquals(EventRegistrationFormModalActivity::class.java.name, form.component!!.className)
        // With forward_to set, the event home starts the form at once and finishes itself.
        assertTrue(homeActivity.isFinishing)
        val formActivity = Robolectric.buildActivity(EventRegistrationFormModalActivity::class.java, form).setup().get()
        assertEquals("Asha Rao", formActivity.findViewById<TextView>(R.id.name).text.toString())
        formActivity.findViewById<Button>(R.id.register).performClick()
        TestSupport.waitFor { formActivity.isFinishing }
        // Registering stores one registration for the signed-in user.
        assertEquals("u1", server.all("registrations").single().getString("user_id"))

        // No access but registered: the registration form directly.
        AppSession.signOut(TestSupport.context, TestSupport.level)
        card(2).performClick()
        // With a registration already stored, the tap goes straight to the form and skips the
        // event home.
        assertEquals(EventRegistrationFormModalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tapOnAPlaceWithCoordinatesOrAddressOpensIt() {
        card(3).findViewById<View>(R.id.location_container).performClick()
        card(0).findViewById<View>(R.id.location_container).performClick()
        // Neither of these places opens anything, so no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        card(2).findViewById<View>(R.id.location_container).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LocationModalActivity::class.java.name, intent.component!!.className)
        // The place is passed as JSON in the "location" extra.
        assertEquals("l1", Location(JSONObject(intent.getStringExtra("location")!!)).id)
        val location = Robolectric.buildActivity(LocationModalActivity::class.java, intent).setup().get()
        assertEquals("Hall A", location.findViewById<TextView>(R.id.modal_title).text.toString())
        val details = location.supportFragmentManager.findFragmentById(R.id.modal_container)!!.view as TextView
        // The detail text puts the address on one line and the coordinates, separated by a comma,
        // on the next.
        assertEquals("1 MG Road, Bengaluru\n12.975, 77.605", details.text.toString())
    }
}
