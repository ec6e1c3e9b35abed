/*
 * Reads a conversation and its users and names it for a given reader.
 */
package io.aida.plato.models

import org.json.JSONObject

/** A conversation between users; its title for a reader is the names of the others in it. */
class Conversation(json: JSONObject) : BaseModel(json) {
    /**
     * Parsed again on each read. For getTitle with no title, users with ids 1, 2 and 3 named A, B
     * and C, and userId 1, the result is "B, C"; a user without a name adds an empty part.
     */
    val users: List<User> get() = list("users") { User(it) }

    /** The title as userId sees it: the conversation's own title, else the other users' names. */
    fun getTitle(userId: String?): String = string("title") ?: users.filter { it.id != userId }.joinToString(", ") { it.getName() ?: "" }

    /** The name under which userId takes part, or null when userId is not in it. */
    fun titleFor(userId: String?): String? = users.firstOrNull { it.id == userId }?.getName()
}
