package io.aida.plato.activities.nunify.agenda

import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity

/**
 * Hosts the live session screen (SessionFragment) for the session item_id of feature feature_id. It is made by
 * class name while SessionFragment is still left out of some builds (lead: switch to SessionFragment() once it joins).
 */
class NunifySessionModalActivity : ModalActivity() {
    override fun createFragment() =
        Class.forName("io.aida.plato.activities.nunify.agenda.SessionFragment").getDeclaredConstructor().newInstance() as Fragment
}
