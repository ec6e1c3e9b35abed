/*
 * Declares the one lookup that any source of translated text must supply.
 */
package io.aida.plato.core.base.translations

/** Text of one language for the keys the app translates; null for a key it lacks. */
interface TranslationProvider {
    fun translate(key: String): String?
}
