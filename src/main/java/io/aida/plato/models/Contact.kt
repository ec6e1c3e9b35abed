/*
 * Reads a saved contact and its tags; the companion values are the numbers category() returns for
 * hot, warm and cold.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** A saved contact: the user, notes, chosen tags and a hot, warm or cold category (0: none). */
class Contact(json: JSONObject) : BaseModel(json) {
    /**
     * A missing user gives a User built from an empty object.
     */
    val user get() = User(obj("user") ?: JSONObject())
    fun notes() = string("notes")
    fun tags() = TagList(array("tags"))
    /**
     * Reads 0 when absent.
     */
    fun category() = int("category")

    companion object {
        fun hotCategory() = 1
        fun warmCategory() = 2
        fun coldCategory() = 3
    }
}

class Tag(json: JSONObject) : BaseModel(json) {
    fun name() = string("name")
}

class TagList(items: MutableList<Tag> = ArrayList()) : ModelList<Tag>(items) {
    constructor(json: JSONArray) : this(ModelList(json) { Tag(it) }.items)
}
