/*
 * Full screen takes two steps, done in reverse to leave it: hide the modal header, then set the
 * window's FLAG_FULLSCREEN.
 */
package io.aida.plato.activities.presentations

import android.view.View
import android.view.WindowManager
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R

/** Hosts a presentation's slides; full screen hides the header and the status bar. */
class SlidesModalActivity : ModalActivity() {
    override fun createFragment() = SlidesFragment()

    fun enterFullScreen() {
        findViewById<View>(R.id.modal_header).visibility = View.GONE
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Calls are not counted, so one exit undoes any number of enters.
     */
    fun exitFullScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        findViewById<View>(R.id.modal_header).visibility = View.VISIBLE
    }
}
