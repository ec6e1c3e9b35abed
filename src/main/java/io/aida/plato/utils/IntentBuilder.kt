/*
 * A chaining wrapper over one Intent. Each put returns the builder, and build returns the very
 * Intent it was given, so every change also shows on the caller's intent.
 */
package io.aida.plato.utils

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import io.aida.plato.Level

/** Fills an intent's extras; the level goes as JSON under "level". */
class IntentBuilder(private val intent: Intent) {
    fun putString(key: String, value: String?) = apply { intent.putExtra(key, value) }
    fun putBoolean(key: String, value: Boolean) = apply { intent.putExtra(key, value) }
    fun putExtra(key: String, value: Parcelable?) = apply { intent.putExtra(key, value) }
    fun putStringArray(key: String, value: Array<String>?) = apply { intent.putExtra(key, value) }
    /**
     * Stores the level in its string form; putApp, putPlatoContext and withLevel all end here.
     */
    fun setLevel(level: Level) = apply { intent.putExtra("level", level.toString()) }
    fun putApp(level: Level) = setLevel(level)
    fun putPlatoContext(level: Level) = setLevel(level)
    fun withLevel(level: Level) = setLevel(level)
    /**
     * Same as putString; a String argument picks this overload over the Parcelable one.
     */
    fun putExtra(key: String, value: String?) = putString(key, value)
    fun addExtras(extras: Bundle) = apply { intent.putExtras(extras) }
    /**
     * Adds nothing and returns the intent, just as build does.
     */
    fun applyDefaults() = build()
    fun build(): Intent = intent
}
