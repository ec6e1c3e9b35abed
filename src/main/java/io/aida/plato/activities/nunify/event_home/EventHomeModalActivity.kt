/*
 * The home screen itself is an empty fragment; the only work is in initData, which can hand the
 * user on to the registration form with the level and a title.
 */
package io.aida.plato.activities.nunify.event_home

import android.content.Intent
import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.activities.nunify.event_registration.EventRegistrationFormModalActivity
import io.aida.plato.utils.IntentBuilder

/** The event's home; with forward_to "Register" it goes straight on to the registration form. */
class EventHomeModalActivity : ModalActivity() {
    override fun createFragment() = Fragment()

    override fun initData() {
        super.initData()
        val forwardTo = intent.getStringExtra("forward_to")
        // The match is exact: a missing extra or any other value, even "register", keeps the home
        // screen.
        if (forwardTo == "Register") {
            startActivity(IntentBuilder(Intent(this, EventRegistrationFormModalActivity::class.java)).setLevel(appContext)
                .putString("title", forwardTo).build())
            // Finishing takes this empty home out of the back stack, so Back from the form does
            // not return to it.
            finish()
        }
    }
}
