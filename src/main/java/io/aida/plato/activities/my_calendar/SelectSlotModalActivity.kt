/*
 * Fetches another user's free slots and lists their times. A tap sends a slot request through the
 * same UsersService, and the shared requested callback shows a toast and closes the modal on
 * success.
 */
package io.aida.plato.activities.my_calendar

import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import io.aida.plato.data.DataCallback
import io.aida.plato.data.UsersService
import io.aida.plato.models.Slot
import io.aida.plato.models.SlotRequest
import io.aida.plato.models.User
import io.aida.plato.utils.ToastUtil
import org.json.JSONObject

/** The free slots of the user in the "user" extra; a tap asks that user for a meeting in the slot and closes. */
class SelectSlotModalActivity : ModalActivity() {
    override fun initData() {
        val user = User(JSONObject(intent.getStringExtra("user")!!))
        setHeaderTitle(user.fullName())
        // No fragment is created, because super.initData is not called; the list goes straight
        // into the container.
        val list = ListView(this).also { findViewById<FrameLayout>(R.id.modal_container).addView(it) }
        val users = UsersService(this, appContext)
        users.fetchFreeSlots(user.id, object : DataCallback<List<Slot>> {
            override fun onSuccess(data: List<Slot>) {
                list.adapter = ArrayAdapter(this@SelectSlotModalActivity, android.R.layout.simple_list_item_1, data.map { it.timeText() })
                // The position indexes the same data list the adapter was built from, so the
                // tapped row and the requested slot match.
                list.setOnItemClickListener { _, _, position, _ -> users.requestSlot(data[position], requested) }
            }

            override fun onFailure(errors: List<String>) = ToastUtil.show(this@SelectSlotModalActivity, errors.joinToString())
        })
    }

    /**
     * A property initialised when the activity is constructed, so it exists before any tap can use
     * it.
     */
    private val requested = object : DataCallback<SlotRequest> {
        override fun onSuccess(data: SlotRequest) {
            ToastUtil.show(this@SelectSlotModalActivity, "Meeting requested for " + data.timeText())
            // Only success closes the screen; on failure the list stays up for another choice.
            finish()
        }

        override fun onFailure(errors: List<String>) = ToastUtil.show(this@SelectSlotModalActivity, errors.joinToString())
    }
}
