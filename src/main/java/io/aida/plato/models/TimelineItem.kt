/*
 * Shared timeline card fields, each read by key from the item's JSON; every subclass supplies
 * typeName.
 */
package io.aida.plato.models

import org.json.JSONObject

/** An item a timeline card shows (a post or an event); typeName names its comments and likes. */
abstract class TimelineItem(json: JSONObject) : BaseModel(json) {
    val featureId get() = string("feature_id")
    val title get() = string("title")
    val description get() = string("description")
    val imageUrl get() = string("image_url")
    abstract fun typeName(): String
}
