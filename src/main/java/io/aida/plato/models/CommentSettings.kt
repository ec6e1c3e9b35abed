/*
 * Holds users read from a JSON array; copyUsers gives a separate list holding the same users.
 */
package io.aida.plato.models

import org.json.JSONArray

/** The users who liked an item. */
class CommentSettings(users: MutableList<User> = ArrayList()) : ModelList<User>(users) {
    constructor(json: JSONArray) : this(MutableList(json.length()) { User(json.getJSONObject(it)) })

    fun copyUsers() = CommentSettings(ArrayList(items))
}
