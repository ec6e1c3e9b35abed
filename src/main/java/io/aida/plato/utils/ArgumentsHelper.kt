/*
 * Puts the level's string form into a bundle under "level", the key IntentBuilder also uses.
 */
package io.aida.plato.utils

import android.os.Bundle
import io.aida.plato.Level

object ArgumentsHelper {
    @JvmStatic
    fun putLevel(bundle: Bundle, level: Level) = bundle.putString("level", level.toString())
}
