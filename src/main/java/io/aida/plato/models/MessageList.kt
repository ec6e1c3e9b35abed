/*
 * Holds a conversation's messages read from a JSON array and lets new ones go in at any position.
 */
package io.aida.plato.models

import org.json.JSONArray

/** A conversation's messages, newest first. */
class MessageList(items: MutableList<ConnectMessage> = ArrayList()) : ModelList<ConnectMessage>(items) {
    constructor(json: JSONArray) : this(MutableList(json.length()) { ConnectMessage(json.getJSONObject(it)) })

    /**
     * Index 0 puts a message at the newest end.
     */
    fun add(index: Int, message: ConnectMessage) = items.add(index, message)

    /** The id of the oldest loaded message, the cursor for loading older ones; "" when none. */
    fun oldestId(): String = items.lastOrNull()?.id ?: ""
}
