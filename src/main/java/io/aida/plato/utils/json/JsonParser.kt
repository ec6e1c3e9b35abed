/*
 * Static wrappers over the org.json constructors. The object variants all end in JSONObject(json)
 * and parseArray in JSONArray(json), so malformed text throws JSONException from each of them.
 */
package io.aida.plato.utils.json

import org.json.JSONArray
import org.json.JSONObject

object JsonParser {
    @JvmStatic
    fun parse(json: String): JSONObject = JSONObject(json)

    @JvmStatic
    fun parseObject(json: String): JSONObject = parse(json)

    @JvmStatic
    fun parseArray(json: String): JSONArray = JSONArray(json)

    @JvmStatic
    fun toJsonObject(json: String): JSONObject = parse(json)

    /** The value under key as text, or null when the key is missing or null. */
    @JvmStatic
    fun getString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key)

    /**
     * Falls back only when getString returns null. For example {"a":null} yields defaultValue,
     * while {"a":5} yields "5" through optString.
     */
    @JvmStatic
    fun getStringOrDefault(json: JSONObject, key: String, defaultValue: String): String =
        getString(json, key) ?: defaultValue
}
