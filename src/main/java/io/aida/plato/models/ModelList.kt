/*
 * Wraps a mutable list of models. The list passed in is kept rather than copied, so changes made
 * through either side show in both.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** A list of models read from a JSON array; toString gives the array back. */
open class ModelList<T>(val items: MutableList<T> = ArrayList()) : Iterable<T> {
    /**
     * Builds each element of the array with create, in array order.
     */
    constructor(json: JSONArray, create: (JSONObject) -> T) :
        this(MutableList(json.length()) { create(json.getJSONObject(it)) })

    val size: Int get() = items.size
    fun size() = items.size
    operator fun get(index: Int): T = items[index]
    fun isEmpty() = items.isEmpty()
    fun isNotEmpty() = !isEmpty()
    fun add(item: T) = items.add(item)
    fun addAll(other: Iterable<T>) = items.addAll(other)
    override fun iterator() = items.iterator()
    /**
     * Each item's toString must give JSON object text, as ModelBase's does.
     */
    override fun toString(): String = JSONArray(items.map { JSONObject(it.toString()) }).toString()
}
