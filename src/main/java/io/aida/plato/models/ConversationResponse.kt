/*
 * Lists conversations read from a JSON array and finds one by id. forUser matches only
 * conversations with exactly two users, one of whom has userId.
 */
package io.aida.plato.models

import org.json.JSONArray

/** The signed-in user's conversations, as the server lists them. */
class ConversationResponse(json: JSONArray) : ModelList<Conversation>(json, ::Conversation) {
    /**
     * Returns the first conversation with that id, or null when there is none.
     */
    fun getConversation(id: String): Conversation? = firstOrNull { it.id == id }

    /** The one-to-one conversation with userId, or null when there is none yet. */
    fun forUser(userId: String?): Conversation? = firstOrNull { c -> c.users.size == 2 && c.users.any { it.id == userId } }
}
