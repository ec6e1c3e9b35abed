/*
 * Reads badges, each with a name and an image, and builds lists of them from a JSON array.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

class Badge(json: JSONObject) : BaseModel(json) {
    fun name() = string("name")
    fun imageUrl() = string("image_url")
}

class BadgeList(items: MutableList<Badge> = ArrayList()) : ModelList<Badge>(items) {
    constructor(json: JSONArray) : this(ModelList(json) { Badge(it) }.items)
}
