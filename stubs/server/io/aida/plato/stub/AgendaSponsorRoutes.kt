/*
 * Routes answer from StubServer collections with related records joined in: sessions get their
 * track and location, and sponsors get their users. A second registration by the same user returns
 * the first one.
 */
package io.aida.plato.stub

import org.json.JSONArray
import org.json.JSONObject

/** An agenda feature's sessions with their tracks and places; event registration; a feature's sponsors by category. */
fun agendaSponsorRoutes(server: StubServer) {
    fun joined(item: JSONObject, key: String, name: String) = item.optString(key + "_id", "").let { id ->
        server.find(name, id)?.let { JSONObject(item.toString()).put(key, it) } ?: item
    }
    server.route("GET", "/organisations/{org}/features/{feature}/sessions") { request ->
        JSONArray(server.all("sessions").filter { it.optString("feature_id") == request.params["feature"] }
            .sortedBy { it.optString("start_time") }.map { joined(joined(it, "track", "tracks"), "location", "locations") })
    }
    // Registers the signed-in user for the event (once).
    server.route("POST", "/organisations/{org}/registrations") { request ->
        val user = server.userOf(request).getString("id")
        server.all("registrations").firstOrNull { it.optString("user_id") == user }
            ?: JSONObject().put("id", "r" + (server.collection("registrations").length() + 1)).put("user_id", user)
                .also { server.collection("registrations").put(it) }
    }
    server.route("GET", "/organisations/{org}/features/{feature}/sponsor_categories") { request ->
        JSONArray(server.all("sponsor_categories").filter { it.optString("feature_id") == request.params["feature"] }.sortedBy { it.optInt("position") }
            .map { category ->
                val sponsors = server.all("sponsors").filter { it.optString("category_id") == category.getString("id") }.map { sponsor ->
                    val ids = sponsor.optJSONArray("user_ids") ?: JSONArray()
                    JSONObject(sponsor.toString()).put("users", JSONArray((0 until ids.length()).mapNotNull { server.find("users", ids.getString(it)) }))
                }
                JSONObject(category.toString()).put("sponsors", JSONArray(sponsors))
            })
    }
}
