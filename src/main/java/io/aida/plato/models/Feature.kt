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
    fun getName() = string("name")
    fun getImage() = string("image")
    fun getType() = string("type")
    fun timeZone() = string("time_zone")
    fun features() = list("features") { Feature(it) }
    fun findFeature(id: String) = features().firstOrNull { it.id == id }
}
