/*
 * Posts the request's JSON to the feature's job_requests path and hands the caller the reply,
 * parsed as a JSON object. Errors pass through unchanged.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.models.JobCreateRequest
import org.json.JSONObject

/** Sends a job request to the job feature. */
class JobRequestHelper(private val context: Context, private val featureId: String, private val level: Level) {
    fun submit(request: JobCreateRequest, callback: DataCallback<JSONObject>) {
        ApiClient(context, level).post("/features/$featureId/job_requests", request.toJson(), object : DataCallback<String> {
            // The reply must be one JSON object; JSONObject throws on anything else.
            override fun onSuccess(data: String) = callback.onSuccess(JSONObject(data))
            override fun onError(errors: List<String>) = callback.onError(errors)
        })
    }
}
