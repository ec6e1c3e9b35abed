/*
 * Robolectric tests for the sponsors list, a sponsor's detail modal and the exhibitor page, all
 * run against the fake server seeded per test instance. Fragments open inside ModalActivity with
 * string extras. Lists are forced through measure and layout so their view holders exist, and each
 * tap is read back as the next intent the activity started. openSponsor chains these steps: it
 * opens the list, taps a row, then builds SponsorModalActivity from the captured intent, so every
 * detail test sees the sponsor exactly as the list passed it.
 */
package io.aida.plato.activities.sponsors

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.TestSupport
import io.aida.plato.activities.connects.UserModalActivity
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import io.aida.plato.exhibitor.ExhibitorFragment
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SponsorsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a freshly seeded server.
     */
    private val server = TestSupport.setUp()

    /**
     * Unlike the shared host helper, this one accepts only string extras.
     */
    private fun modal(fragment: Class<*>, vararg extras: Pair<String, String>) = Robolectric.buildActivity(ModalActivity::class.java,
        Intent(TestSupport.context, ModalActivity::class.java).putExtra("level", TestSupport.LEVEL).putExtra("fragment", fragment.name)
            .apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Robolectric does not lay views out by itself, so without this the RecyclerView creates no
     * holders and findViewHolderForAdapterPosition returns null. The 8000-pixel height keeps every
     * row of these short lists on screen at once.
     */
    private fun layOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list
    }

    private fun text(root: Activity, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun visibility(root: Activity, id: Int) = root.findViewById<View>(id).visibility
    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each tap must be read
     * exactly once.
     */
    private fun tap(activity: Activity, id: Int): Intent {
        activity.findViewById<View>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /** The sponsors list as the feature opens it; a tap on a sponsor gives the intent the list sends. */
    private fun sponsorsList(): Pair<Activity, RecyclerView> {
        val activity = modal(SponsorsFragment::class.java, "feature_id" to "f-sponsors")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The adapter is attached only after the sponsors load, so waiting for it amounts to
        // waiting for the fetch.
        TestSupport.waitFor { list.adapter != null }
        return activity to layOut(list)
    }

    private fun openSponsor(position: Int): Activity {
        val (activity, list) = sponsorsList()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Building the detail activity from the very intent the list sent means it reads the same
        // sponsor payload.
        return Robolectric.buildActivity(SponsorModalActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    }

    @Test
    fun listsSponsorsOfEveryCategoryUnderStickyHeadersAndOpensOne() {
        val (activity, list) = sponsorsList()
        val adapter = list.adapter as SponsorCategoryAdapter
        // There are three sponsors. The header checks below show that the first two share a
        // category and the third opens a category named Gold.
        assertEquals(3, adapter.itemCount)
        val rows = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // A sponsor with a cover uses the cover card. A sponsor without one switches to the plain
        // card and its separate title view.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.card_with_cover).visibility)
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.card_with_no_cover).visibility)
        assertEquals("Acme Cloud", rows[0].findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.card_with_cover).visibility)
        assertEquals("Blue Tea", rows[1].findViewById<TextView>(R.id.title_no_cover).text.toString())
        // A header sits above the first sponsor of each category only.
        val headerSpace = rows.map { list.layoutManager!!.getTopDecorationHeight(it) }
        // The decoration height above a row is positive only where a header is drawn. Rows 0 and 2
        // each start a category, and row 1 continues the first category.
        assertEquals(listOf(true, false, true), headerSpace.map { it > 0 })
        // The header holder is created and bound directly for position 2, so its title is the
        // category of the third sponsor.
        val header = adapter.onCreateHeaderViewHolder(list).also { adapter.onBindHeaderViewHolder(it, 2) }
        assertEquals("Gold", header.title.text.toString())

        rows[0].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SponsorModalActivity::class.java.name, intent.component!!.className)
        // The sponsor travels to the detail screen as JSON text under the sponsor extra.
        assertEquals("spn1", JSONObject(intent.getStringExtra("sponsor")!!).getString("id"))
    }

    @Test
    fun showsASponsorsCardsAndOpensDialerMailAndWeb() {
        val acme = openSponsor(0)
        assertEquals("Acme Cloud", text(acme, R.id.title))
        assertEquals(View.VISIBLE, visibility(acme, R.id.cover_image))
        assertEquals("Servers for every stage.", text(acme, R.id.about))
        assertEquals("About", text(acme, R.id.about_label))
        assertEquals("hello@acme.example.com", text(acme, R.id.email))
        // The phone card starts a tel: URI built from the number as stored, with its spaces kept.
        assertEquals(Uri.parse("tel:+91 80 1234 5678"), tap(acme, R.id.phone_card).data)
        val mail = tap(acme, R.id.email_card)
        // Here mail goes out as a bare ACTION_SEND with the address in EXTRA_EMAIL. The exhibitor
        // page below wraps it in a chooser instead.
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("hello@acme.example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The website is opened as given, with its scheme unchanged.
        assertEquals(Uri.parse("http://acme.example.com"), tap(acme, R.id.web_card).data)

        val blueTea = openSponsor(1)
        // The second sponsor has none of these fields, and each of their views is hidden rather
        // than shown empty.
        listOf(R.id.cover_image, R.id.about_card, R.id.email_card, R.id.phone_card, R.id.web_card)
            .forEach { assertEquals(View.GONE, visibility(blueTea, it)) }
        // The third sponsor's site keeps its https scheme.
        assertEquals(Uri.parse("https://cobalt.example.com"), tap(openSponsor(2), R.id.web_card).data)
    }

    @Test
    fun showsTheSponsorsPeopleAndOpensOne() {
        val acme = openSponsor(0)
        val people = layOut(acme.findViewById(R.id.list))
        assertEquals(View.VISIBLE, people.visibility)
        // The first sponsor has two people. Tapping the second one opens the user modal with that
        // person passed as JSON.
        assertEquals(2, people.adapter!!.itemCount)
        people.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(acme).nextStartedActivity
        assertEquals(UserModalActivity::class.java.name, intent.component!!.className)
        assertEquals("Ben Okafor", JSONObject(intent.getStringExtra("user")!!).getString("name"))
        // A sponsor with no people hides the list entirely.
        assertEquals(View.GONE, visibility(openSponsor(1), R.id.list))
    }

    @Test
    fun showsAnExhibitorWithProductsAndDocuments() {
        // The exhibitor payload is taken from the server's seed and passed as text, so this page
        // opens without a fetch.
        val exhibitor = modal(ExhibitorFragment::class.java, "feature_id" to "f-exhibitors", "exhibitor" to server.find("exhibitors", "e1").toString())
        assertEquals("RoboWorks", text(exhibitor, R.id.title))
        assertEquals("Hall B", text(exhibitor, R.id.hall))
        // The stall view is expected INVISIBLE rather than GONE, so it still takes up its space in
        // the layout.
        assertEquals(View.INVISIBLE, visibility(exhibitor, R.id.stall))
        // Categories are shown joined with a comma and a space.
        assertEquals("Robotics, AI", text(exhibitor, R.id.categories))
        assertEquals("Meera Nair", text(exhibitor, R.id.contact_person))
        assertEquals(View.GONE, visibility(exhibitor, R.id.address_card))
        assertEquals("Arms and sensors for small factories.", text(exhibitor, R.id.about))
        val products = layOut(exhibitor.findViewById(R.id.products_list))
        assertEquals(listOf("Arm One", "Eye Two"), (0..1).map { products.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString() })
        // The documents list is only counted through its adapter, since it is never laid out here.
        assertEquals(1, exhibitor.findViewById<RecyclerView>(R.id.documents_list).adapter!!.itemCount)

        assertEquals(Uri.parse("tel:+91 99000 12345"), tap(exhibitor, R.id.phone_card).data)
        val chooser = tap(exhibitor, R.id.email_card)
        // On this page the mail intent is wrapped in a chooser, so the address is read from the
        // inner intent stored in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("meera@roboworks.example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(Uri.parse("http://roboworks.example.com"), tap(exhibitor, R.id.web_card).data)
    }
}
