package io.aida.plato.models

import org.json.JSONObject

/** A model with an id; two models are equal when their ids are. */
open class BaseModel(json: JSONObject) : ModelBase(json) {
    open val id: String? get() = string("id")

    fun id(): String? = id

    override fun equals(other: Any?) = other is BaseModel && other.javaClass == javaClass && other.id == id

    override fun hashCode() = id.hashCode()
}
