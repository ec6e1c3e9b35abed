/*
 * Gathers a new job's values and turns them into the JSON body the server takes.
 */
package io.aida.plato.models

import org.json.JSONObject
import java.util.Date

/** What the new job form collected, as the server takes it. */
class JobCreateRequest(private val location: JSONObject?, private val customerType: String, private val jobTypeId: String,
                       private val name: String, private val email: String, private val phone: String,
                       private val description: String, private val scheduledDate: Date?, private val additionalFields: JSONObject) {
    /**
     * An absent location or date is written as JSON null so its key stays in the body; a date
     * becomes ISO-8601 UTC text ending in "Z".
     */
    fun toJson(): JSONObject = JSONObject().put("customer_type", customerType).put("job_type_id", jobTypeId).put("name", name)
        .put("email", email).put("phone", phone).put("description", description).put("location", location ?: JSONObject.NULL)
        .put("scheduled_date", scheduledDate?.toInstant()?.toString() ?: JSONObject.NULL).put("additional_fields", additionalFields)
}
