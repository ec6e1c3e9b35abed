/*
 * Reads a chat message; its text comes from the JSON's "body" key.
 */
package io.aida.plato.models

import org.json.JSONObject

/** One chat message: who sent it and its text. */
class ConnectMessage(json: JSONObject) : BaseModel(json) {
    val userId: String? get() = string("user_id")
    val userName: String? get() = string("user_name")
    val text: String? get() = string("body")
}
