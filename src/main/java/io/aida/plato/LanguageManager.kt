/*
 * Keeps one language code per organisation in a private preferences file, keyed by the
 * organisation id.
 */
package io.aida.plato

import android.content.Context

/** The language chosen for each level, kept on the device; English until one is chosen. */
object LanguageManager {
    private fun prefs(context: Context) = context.getSharedPreferences("languages", Context.MODE_PRIVATE)

    fun getLanguage(context: Context, level: Level): String =
        prefs(context).getString(level.organisationId, "en")!!

    fun setLanguage(context: Context, level: Level, language: String) =
        prefs(context).edit().putString(level.organisationId, language).apply()
}
