/*
 * Robolectric tests for the job request form shown in ModalActivity. start builds the host with a
 * feature id and keeps the activity and the fragment's view in fields that the small helpers read.
 * It then waits for the fragment's config to load from the fake server. That config decides which
 * cards show, which fields are required and which extra fields are built into
 * additional_fields_card. The tests check the layout for each customer type, the order in which
 * submit checks fields, the JSON sent to job_requests, and the two date pickers.
 */
package io.aida.plato.activities.workforce

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.aida.plato.TestSupport
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import io.aida.plato.components.dialogpinners.MultiSpinner
import io.aida.plato.components.dialogpinners.SingleSpinner
import io.aida.plato.components.slideDateTimePicker.DateTimePickerDialog
import io.aida.plato.components.slider.DiscreteSlider
import io.aida.plato.utils.DateFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class NewJobFragmentTest {
    /**
     * Both fields are reassigned by every start, so the helpers always read the form opened last.
     */
    private lateinit var activity: ModalActivity
    private lateinit var view: View

    /** Opens the form as the app does (the plain modal host with the fragment, level and feature id) and waits for its config. */
    private fun start(featureId: String = "jobs1", loads: Boolean = true): NewJobFragment {
        val intent = Intent(TestSupport.context, ModalActivity::class.java).putExtra("level", TestSupport.LEVEL)
            .putExtra("fragment", NewJobFragment::class.java.name).putExtra("feature_id", featureId)
        activity = Robolectric.buildActivity(ModalActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.modal_container) as NewJobFragment
        view = fragment.requireView()
        // loads = false is used for a feature with no config, where isConfigLoaded never turns
        // true.
        if (loads) TestSupport.waitFor { fragment.isConfigLoaded }
        return fragment
    }

    private fun visible(id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Each extra field row holds a label, a star and a label_edit input whose view type depends on
     * the field kind.
     */
    private fun field(index: Int): View = view.findViewById<LinearLayout>(R.id.additional_fields_card).getChildAt(index).findViewById(R.id.label_edit)

    @Test
    fun loadsTheFormForTheCustomerType() {
        TestSupport.setUp()
        start()
        // For the default individual customer these cards show and the location chooser does not.
        // Only name and phone carry a required star.
        assertTrue(listOf(R.id.job_type_card, R.id.description_card, R.id.scheduled_date_card, R.id.name_card, R.id.email_card, R.id.phone_card).all(::visible))
        assertFalse(visible(R.id.select_location_container))
        assertTrue(visible(R.id.name_star) && visible(R.id.phone_star) && !visible(R.id.email_star) && !visible(R.id.scheduled_date_star))
        assertEquals("Email", text(R.id.email_label))
        // The job type and the contact fields are already filled in when the form opens.
        assertEquals(listOf("Stand setup", "Asha Rao", "asha@example.com", "+91 98450 11111"),
            listOf(R.id.job_type, R.id.name_edit, R.id.email_edit, R.id.phone_edit).map(::text))
        view.findViewById<View>(R.id.job_type).performClick()
        // Tapping the job type opens an AlertDialog listing every job type.
        val types = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        assertEquals(listOf("Stand setup", "AV support"), (0 until types.count).map { types.getItem(it) })

        val fields = view.findViewById<LinearLayout>(R.id.additional_fields_card)
        assertEquals(5, fields.childCount)
        // Each field kind gets its own input: text, multi select, single select, slider, and a
        // date field that is a plain TextView rather than an EditText.
        assertTrue(field(0) is EditText && field(1) is MultiSpinner && field(2) is SingleSpinner && field(3) is DiscreteSlider && field(4) !is EditText)
        assertEquals(listOf("Hall", "Equipment", "Priority", "Crew size", "Deadline"), (0..4).map { fields.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() })
        // Stars mark the required extra fields, which here are Hall and Priority.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE), (0..4).map { fields.getChildAt(it).findViewById<View>(R.id.star).visibility })
        // The slider's max is 9. Its position 4 is sent below as crew "5".
        assertEquals(9, (field(3) as DiscreteSlider).max)
        assertEquals("Select Date", (field(4) as TextView).text.toString())

        // An unknown feature leaves the form without config: a toast shows and the cards stay
        // hidden.
        val failing = start("no-such-feature", loads = false)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Unable to load configuration" }
        assertFalse(failing.isConfigLoaded || visible(R.id.name_card) || visible(R.id.job_type_card))
    }

    @Test
    fun submitChecksTheFieldsInOrderThenSendsTheRequest() {
        val server = TestSupport.setUp()
        start()
        val request = view.findViewById<Button>(R.id.request)
        val edits = listOf(R.id.name_edit, R.id.phone_edit, R.id.email_edit, R.id.description_edit).map { view.findViewById<EditText>(it) }
        val values = listOf("Asha Rao", "+91 98450 11111", "asha@example.com", "Two booths")
        val messages = listOf("Please enter a name", "Please enter a phone number", "Please enter an email", "Please enter a description")
        // Each failing submit must leave the button enabled and move focus to the field at fault.
        fun failsWith(message: String, focused: View) {
            request.performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertTrue(request.isEnabled && focused.hasFocus())
        }
        // Clearing the prefilled edits makes each required field fail in turn.
        edits.forEach { it.setText("") }
        // Filling each field only after its failure fixes the checking order: name, phone, email,
        // description, then the required extra fields.
        for (i in edits.indices) {
            failsWith(messages[i], edits[i])
            edits[i].setText(values[i])
        }
        failsWith("Hall is required", field(0))
        (field(0) as EditText).setText("Hall B")
        (field(1) as MultiSpinner).setSelected(booleanArrayOf(true, false, true))
        (field(2) as SingleSpinner).setSelected(1)
        (field(3) as DiscreteSlider).position = 4
        // Once every check passes, the button is disabled while the request runs, and the activity
        // then closes.
        request.performClick()
        assertFalse(request.isEnabled)
        TestSupport.waitFor { activity.isFinishing }
        assertEquals("Job request sent", ShadowToast.getTextOfLatestToast())
        val job = server.all("job_requests").single()
        assertEquals(listOf("u1", "individual", "jt1", "Asha Rao", "Two booths"), listOf("user_id", "customer_type", "job_type_id", "name", "description").map { job.getString(it) })
        // Extra fields are sent as one object keyed by field. The multi select joins the first and
        // third choices with a comma, the single select sends the value at index 1, slider
        // position 4 becomes "5", and the untouched date is an empty string.
        assertEquals("""{"hall":"Hall B","equipment":"mic,light","priority":"high","crew":"5","deadline":""}""", job.getJSONObject("additional_fields").toString())

        // The stored config is switched to business, and the new start reads it. The form then
        // shows the location chooser, hides phone, and submit reports the missing location.
        server.find("job_configs", "jobs1")!!.put("customer_type", "business")
        start()
        assertTrue(visible(R.id.select_location_container) && !visible(R.id.phone_card))
        view.findViewById<Button>(R.id.request).performClick()
        assertEquals("Please choose a location", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun picksTheDatesAndSaysPlacePickingIsUnavailable() {
        val server = TestSupport.setUp()
        val fragment = start()
        view.findViewById<View>(R.id.scheduled_date).performClick()
        // The picker is a child fragment added by a transaction, so the looper must run before it
        // can be found.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = fragment.childFragmentManager.findFragmentByTag("date_time_picker") as DateTimePickerDialog
        // updateDate takes a zero-based month.
        picker.datePicker.updateDate(2025, 2, 14)
        picker.timePicker.hour = 16
        picker.timePicker.minute = 30
        (picker.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // GregorianCalendar also takes a zero-based month, so this matches the picked values in
        // the default time zone.
        val scheduled = GregorianCalendar(2025, 2, 14, 16, 30).time
        assertEquals(DateFormatter.format(scheduled), text(R.id.scheduled_date))

        field(4).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Month 4 counted from zero shows as 05 in the day/month/year text.
        dialog.updateDate(2025, 4, 1)
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("01/05/2025", (field(4) as TextView).text.toString())

        view.findViewById<View>(R.id.location_card).performClick()
        // Tapping the location card only shows a toast, and no location gets chosen.
        assertEquals("Place picking is currently unavailable", ShadowToast.getTextOfLatestToast())

        (field(0) as EditText).setText("Hall B")
        view.findViewById<EditText>(R.id.description_edit).setText("Two booths")
        // Only Hall and description are filled here, because the contact fields are still
        // prefilled from start.
        view.findViewById<Button>(R.id.request).performClick()
        TestSupport.waitFor { activity.isFinishing }
        val job = server.all("job_requests").single()
        // The scheduled date is sent as an ISO-8601 instant text, while the extra date field keeps
        // its displayed text.
        assertEquals(scheduled.toInstant().toString(), job.getString("scheduled_date"))
        assertEquals("01/05/2025", job.getJSONObject("additional_fields").getString("deadline"))
    }
}
