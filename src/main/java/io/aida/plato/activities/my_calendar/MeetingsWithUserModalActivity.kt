/*
 * A modal that lists meeting requests as plain text rows, built straight into the modal container
 * instead of a fragment.
 */
package io.aida.plato.activities.my_calendar

import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import io.aida.plato.models.SlotRequests
import io.aida.plato.models.User
import org.json.JSONArray
import org.json.JSONObject

/** The meeting requests given in the "slot_requests" extra, with the user in the "user" extra. */
class MeetingsWithUserModalActivity : ModalActivity() {
    override fun initData() {
        setHeaderTitle(User(JSONObject(intent.getStringExtra("user")!!)).fullName())
        // A missing extra parses as an empty array and gives an empty list, whereas a missing
        // "user" extra on the line above throws.
        val requests = SlotRequests(JSONArray(intent.getStringExtra("slot_requests") ?: "[]"))
        findViewById<FrameLayout>(R.id.modal_container).addView(ListView(this).apply {
            // Each row is the title, or "Meeting" when there is none, then the time text on a
            // second line with the status in brackets.
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
                requests.map { (it.title() ?: "Meeting") + "\n" + it.timeText() + " (" + it.status() + ")" })
        })
    }
}
