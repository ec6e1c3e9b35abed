/*
 * Only supplies a new SponsorFragment for the base modal activity to show.
 */
package io.aida.plato.activities.sponsors

import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity

/** Hosts a sponsor's screen (the "sponsor" extra, as JSON). */
class SponsorModalActivity : ModalActivity() {
    override fun createFragment(): Fragment = SponsorFragment()
}
