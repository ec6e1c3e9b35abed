/*
 * A non-empty job_type_id that the config lacks gets 422; otherwise the body is stored with an id,
 * the user and an open status added.
 */
package io.aida.plato.stub

import org.json.JSONObject

/** A job feature's form config and the job requests made with it. */
fun jobRoutes(server: StubServer) {
    server.route("GET", "/organisations/{org}/features/{feature}/job_config") { request ->
        server.find("job_configs", request.params["feature"]!!) ?: throw HttpError(404, "no job feature")
    }
    server.route("POST", "/organisations/{org}/features/{feature}/job_requests") { request ->
        val user = server.userOf(request)
        val config = server.find("job_configs", request.params["feature"]!!) ?: throw HttpError(404, "no job feature")
        val jobTypes = config.getJSONArray("job_types")
        val jobTypeId = request.body.optString("job_type_id")
        if (jobTypeId.isNotEmpty() && (0 until jobTypes.length()).none { jobTypes.getJSONObject(it).getString("id") == jobTypeId }) {
            throw HttpError(422, "unknown job type")
        }
        val requests = server.collection("job_requests")
        val job = JSONObject(request.body.toString()).put("id", "jr" + (requests.length() + 1))
            .put("feature_id", config.getString("id")).put("user_id", user.getString("id")).put("status", "open")
        requests.put(job)
        job
    }
}
