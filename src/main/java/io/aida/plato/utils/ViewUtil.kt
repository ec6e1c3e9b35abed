/*
 * Adds the status bar's height, looked up from the platform's status_bar_height dimension, to an
 * app bar's top padding.
 */
package io.aida.plato.utils

import android.view.ViewGroup

/** View sizing helpers. */
object ViewUtil {
    /** Pads an app bar drawn under the status bar by the status bar's height. */
    @JvmStatic
    fun adjustAppBar(appBar: ViewGroup) {
        val id = appBar.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Without that dimension the height is 0 and the padding is unchanged; each call adds the
        // height again.
        val height = if (id > 0) appBar.resources.getDimensionPixelSize(id) else 0
        appBar.setPadding(appBar.paddingLeft, appBar.paddingTop + height, appBar.paddingRight, appBar.paddingBottom)
    }
}
