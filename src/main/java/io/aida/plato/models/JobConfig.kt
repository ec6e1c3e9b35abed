/*
 * Reads a job feature's form setup, keyed by customer type: the standard fields each type shows,
 * the fields it must fill and its additional fields. The customer type from customerTypeState is
 * the key that fieldsFor, validationRules and additionalFields look up, so all three must be asked
 * with the same string.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * A job feature's form: the customer type it is filled for, the job types, which fields each customer
 * type shows (starred or not), which it requires, and its additional fields.
 */
class JobConfig(json: JSONObject) : BaseModel(json) {
    fun jobTypes() = list("job_types") { JobType(it) }
    fun customerTypeState() = CustomerTypeState(string("customer_type"))
    fun validationRules() = ValidationRules(obj("validation_rules") ?: JSONObject())
    /**
     * An unknown or missing customer type gives an empty list.
     */
    fun additionalFields(customerType: String) = AdditionalFieldList(obj("additional_fields")?.optJSONArray(customerType) ?: JSONArray())
    /**
     * Kept in the server's order; each entry shows exactly one standard field.
     */
    fun fieldsFor(customerType: String): List<FormField> = (obj("fields")?.optJSONArray(customerType) ?: JSONArray())
        .let { fields -> List(fields.length()) { FormField(fields.getJSONObject(it)) } }

    class JobType(json: JSONObject) : BaseModel(json) {
        /**
         * A missing id reads as "".
         */
        override val id: String get() = string("id") ?: ""
        val title get() = string("title")
    }

    class CustomerTypeState(private val value: String?) {
        fun value() = value
    }

    /** Per customer type, the standard fields a request must have. */
    class ValidationRules(private val rules: JSONObject) {
        /**
         * Reads false when the rules, the customer type or the field is missing. With {"business":
         * {"email": true}}, isEmailRequired("business") is true, while isPhoneRequired("business")
         * and isEmailRequired("home") are false.
         */
        private fun required(customerType: String, field: String) = rules.optJSONObject(customerType)?.optBoolean(field) ?: false
        fun isNameRequired(customerType: String) = required(customerType, "name")
        fun isPhoneRequired(customerType: String) = required(customerType, "phone")
        fun isEmailRequired(customerType: String) = required(customerType, "email")
        fun isLocationRequired(customerType: String) = required(customerType, "location")
        fun isDescriptionRequired(customerType: String) = required(customerType, "description")
        fun isJobTypeRequired(customerType: String) = required(customerType, "job_type")
        fun isScheduledDateRequired(customerType: String) = required(customerType, "scheduled_date")
    }

    /** One standard field a customer type's form shows, e.g. {"field": "email", "starred": true}. */
    class FormField(json: JSONObject) : ModelBase(json) {
        /**
         * Each show method is true only for the one field this entry names, so the list of entries
         * says which fields appear and in what order.
         */
        private fun shows(name: String) = string("field") == name
        val isStarred get() = bool("starred")
        val showScheduledDate get() = shows("scheduled_date")
        fun showName() = shows("name")
        fun showEmail() = shows("email")
        fun showPhone() = shows("phone")
        fun showLocation() = shows("location")
        fun showJobType() = shows("job_type")
        fun showDescription() = shows("description")
    }
}
