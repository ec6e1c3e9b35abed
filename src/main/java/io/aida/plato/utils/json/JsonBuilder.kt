/*
 * Collects key/value pairs into one JSONObject through chained calls. Every typed put goes through
 * put, which returns the same builder. build hands back that live object, so a put made after
 * build still changes what it returned.
 */
package io.aida.plato.utils.json

import org.json.JSONArray
import org.json.JSONObject

class JsonBuilder {
    private val json = JSONObject()

    /**
     * A null value is stored as JSONObject.NULL. The key therefore stays present and serialises as
     * null, where org.json's put with a plain null would remove it.
     */
    fun put(key: String, value: Any?): JsonBuilder { json.put(key, value ?: JSONObject.NULL); return this }
    fun putString(key: String, value: String?) = put(key, value)
    fun putInt(key: String, value: Int) = put(key, value)
    fun putDouble(key: String, value: Double?) = put(key, value)
    fun putObject(key: String, value: JSONObject?) = put(key, value)
    fun putArray(key: String, value: JSONArray?) = put(key, value)
    fun putBoolean(key: String, value: Boolean) = put(key, value)
    fun putValue(key: String, value: Any?) = put(key, value)
    fun build(): JSONObject = json
}
