/*
 * Modal host whose only own work is to supply a new SessionFragment each time the base activity
 * asks for its fragment.
 */
package io.aida.plato.activities.nunify.agenda

import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity

/** Hosts the live session screen (SessionFragment) for the session item_id of feature feature_id. */
class NunifySessionModalActivity : ModalActivity() {
    override fun createFragment(): Fragment = SessionFragment()
}
