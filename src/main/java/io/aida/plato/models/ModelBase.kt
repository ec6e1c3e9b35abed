/*
 * Keeps a model's JSON and reads typed values from it, with defaults for missing keys.
 */
package io.aida.plato.models

import io.aida.plato.utils.json.JsonParser
import org.json.JSONArray
import org.json.JSONObject

/** A model built from a JSON string; toString gives that JSON back. */
open class ModelBase(json: String) {
    /**
     * Java subclasses can read this as a field, and subclasses may add keys to it.
     */
    @JvmField
    protected val jsonObject: JSONObject = JSONObject(json)

    /**
     * The JSON is copied through its text, so later changes to json and to this model never affect
     * each other.
     */
    constructor(json: JSONObject) : this(json.toString())

    protected fun string(key: String): String? = JsonParser.getString(jsonObject, key)
    /**
     * Gives default, which is 0 unless another is passed, when the value is missing or cannot be
     * converted.
     */
    protected fun int(key: String, default: Int = 0): Int = jsonObject.optInt(key, default)
    protected fun long(key: String): Long = jsonObject.optLong(key)
    protected fun double(key: String): Double = jsonObject.optDouble(key, 0.0)
    protected fun bool(key: String): Boolean = jsonObject.optBoolean(key)
    protected fun obj(key: String): JSONObject? = jsonObject.optJSONObject(key)
    protected fun array(key: String): JSONArray = jsonObject.optJSONArray(key) ?: JSONArray()
    /**
     * Parses the array on every call; each element must be a JSON object.
     */
    protected fun <T> list(key: String, create: (JSONObject) -> T): MutableList<T> {
        val items = array(key)
        return MutableList(items.length()) { create(items.getJSONObject(it)) }
    }

    override fun toString(): String = jsonObject.toString()
}
