package io.aida.plato.models

import org.json.JSONObject

class User(json: JSONObject) : BaseModel(json) {
    fun getName() = string("name")
}
