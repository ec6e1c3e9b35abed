/*
 * Each face is made from a system family name with Typeface.create, so the context argument plays
 * no part in the result.
 */
package io.aida.plato.utils

import android.content.Context
import android.graphics.Typeface

/** The app's type faces, taken from the system's Roboto family. */
object Fonts {
    @JvmStatic
    fun robotoBold(context: Context): Typeface = Typeface.create("sans-serif", Typeface.BOLD)

    @JvmStatic
    fun robotoRegular(context: Context): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    @JvmStatic
    fun robotoThin(context: Context): Typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL)
}
