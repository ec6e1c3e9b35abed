/*
 * One class reads both the organisation's config and each feature nested under "features".
 * Strings, theme, settings and default images are wrapped from their sub-objects and read as empty
 * when those are missing.
 */
package io.aida.plato.models

import io.aida.plato.base.JsonStrings
import io.aida.plato.base.ThemeColors
import org.json.JSONObject

/**
 * The organisation's config: its strings, theme, images and features. A feature of the organisation
 * is read with the same class (findFeature), its own settings under "settings".
 */
class Feature(json: JSONObject) : BaseModel(json) {
    fun getStrings() = JsonStrings(obj("strings") ?: JSONObject())
    fun getTheme() = ThemeColors(obj("theme") ?: JSONObject())
    fun getSettings(): JSONObject = obj("settings") ?: JSONObject()
    /**
     * Settings is built as a copy, so changes to it do not reach this model.
     */
    fun settings() = Settings(getSettings())
    /**
     * Reads settings.badges; without that key, badges read as disabled.
     */
    fun badgeSettings() = BadgeSettings(getSettings().optJSONObject("badges") ?: JSONObject())
    fun getName() = string("name")
    fun getImage() = string("image")
    fun getImageUrl() = getImage()
    /** The organisation's config is this model itself. */
    fun getConfig() = this
    /** Images shown where an item has none of its own. */
    val defaultImages get() = DefaultImages(obj("default_images") ?: JSONObject())
    fun defaultImage() = defaultImages
    fun getType() = string("type")
    fun timeZone() = string("time_zone")
    fun features() = list("features") { Feature(it) }
    /**
     * The features array is parsed on each call; the result is null when no feature has the id.
     */
    fun findFeature(id: String) = features().firstOrNull { it.id == id }
    /** The feature whose items are commented and voted on (its id is the featureId). */
    fun getCommentItem(featureId: String) = findFeature(featureId)
    val featureId get() = id
}

class DefaultImages(json: JSONObject) : ModelBase(json) {
    fun imageUrl() = string("image")
    val logoUrl get() = string("logo")
}
