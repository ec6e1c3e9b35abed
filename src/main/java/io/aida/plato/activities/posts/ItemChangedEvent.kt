/*
 * A plain carrier of two strings; it does no parsing or checking of either.
 */
package io.aida.plato.activities.posts

/** Posted on the event bus when an item (data: its JSON, type: its type name) changed on the server. */
class ItemChangedEvent(private val data: String, private val type: String) {
    fun getData() = data
    fun getType() = type
}
