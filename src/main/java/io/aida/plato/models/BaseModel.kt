/*
 * Adds id access and like and comment counts to the JSON model base.
 */
package io.aida.plato.models

import org.json.JSONObject

/** A model with an id; two models are equal when their ids are. */
open class BaseModel(json: JSONObject) : ModelBase(json) {
    open val id: String? get() = string("id")

    fun id(): String? = id

    /**
     * Reads 0, not null, when the count is absent.
     */
    fun getLikesCount(): Int? = int("likes_count")

    fun getCommentsCount(): Int? = int("comments_count")

    /**
     * Needs the same class and the same id; two models of one class that both lack an id are also
     * equal.
     */
    override fun equals(other: Any?) = other is BaseModel && other.javaClass == javaClass && other.id == id

    override fun hashCode() = id.hashCode()
}

/** The id, for callers that read it as getId() (a Kotlin property has no such function). */
fun BaseModel.getId(): String? = id
