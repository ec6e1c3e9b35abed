/*
 * Reads a form's extra fields from JSON; each field answers questions about its type, options and
 * numeric range straight from its own object.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** An extra field of a form: its kind (multi_select, single_select, range, date or text), options and range. */
class AdditionalField(json: JSONObject) : BaseModel(json) {
    /**
     * A missing id reads as "" rather than null.
     */
    override val id: String get() = string("id") ?: ""
    val isRequired get() = bool("required")
    val isEnforced get() = bool("enforced")
    val isMultiSelect get() = string("type") == "multi_select"
    val isSingleSelect get() = string("type") == "single_select"
    val isRange get() = string("type") == "range"
    val isDate get() = string("type") == "date"
    fun label() = string("label")
    fun options() = list("options") { Option(it) }
    /**
     * Both bounds read 0 when absent.
     */
    fun rangeMin() = int("range_min")
    fun rangeMax() = int("range_max")

    class Option(json: JSONObject) : BaseModel(json) {
        override val id: String get() = string("id") ?: ""
        fun label() = string("label")
    }
}

class AdditionalFieldList(json: JSONArray) : ArrayList<AdditionalField>() {
    init {
        // Every element must be a JSON object, because getJSONObject throws on any other value.
        for (i in 0 until json.length()) add(AdditionalField(json.getJSONObject(i)))
    }
}
