/*
 * Vote records for an item; up and down votes carry the same fields and differ only by class.
 */
package io.aida.plato.models

import org.json.JSONObject

/** The signed-in user's vote on an item (user_id, item_id), kept on the device. */
open class Vote(json: JSONObject) : BaseModel(json) {
    val itemId get() = string("item_id")
}

class UpVote(json: JSONObject) : Vote(json)

class DownVote(json: JSONObject) : Vote(json)
