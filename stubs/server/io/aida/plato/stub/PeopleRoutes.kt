// Stand-in for the server's people endpoints: badges and giving them, a user's free meeting slots, asking
// to meet in one and the meetings asked for with a user, and each contacts feature's tags and the contacts
// its users save.
package io.aida.plato.stub

import org.json.JSONArray
import org.json.JSONObject

fun peopleRoutes(server: StubServer) {
    server.route("GET", "/organisations/{org}/badges") { request ->
        server.userOf(request)
        server.collection("badges")
    }
    server.route("POST", "/organisations/{org}/users/{id}/badges") { request ->
        val giver = server.userOf(request)
        if (giver.optJSONObject("permissions")?.optBoolean("assign_badges") != true) throw HttpError(403, "not allowed to assign badges")
        val user = server.find("users", request.params["id"]!!) ?: throw HttpError(404, "no user")
        val badge = server.find("badges", request.body.optString("badge_id")) ?: throw HttpError(404, "no badge")
        val badges = user.optJSONArray("badges") ?: JSONArray().also { user.put("badges", it) }
        if ((0 until badges.length()).none { badges.getJSONObject(it).optString("id") == badge.getString("id") }) badges.put(badge)
        user
    }
    server.route("GET", "/organisations/{org}/users/{id}/slots") { request ->
        server.userOf(request)
        JSONArray(server.all("slots").filter { it.getString("user_id") == request.params["id"] && !it.optBoolean("taken") })
    }
    server.route("POST", "/organisations/{org}/slot_requests") { request ->
        val from = server.userOf(request)
        val slot = server.find("slots", request.body.optString("slot_id")) ?: throw HttpError(404, "no slot")
        if (slot.optBoolean("taken")) throw HttpError(422, "slot already taken")
        slot.put("taken", true)
        val requests = server.collection("slot_requests")
        JSONObject().put("id", "sr" + (requests.length() + 1)).put("slot_id", slot.getString("id"))
            .put("from_id", from.getString("id")).put("to_id", slot.getString("user_id")).put("status", "pending")
            .put("title", "Meeting with " + from.optString("name"))
            .put("start_time", slot.getString("start_time")).put("end_time", slot.getString("end_time"))
            .also { requests.put(it) }
    }
    server.route("GET", "/organisations/{org}/users/{id}/slot_requests") { request ->
        val users = setOf(server.userOf(request).getString("id"), request.params["id"])
        JSONArray(server.all("slot_requests").filter { setOf(it.getString("from_id"), it.getString("to_id")) == users })
    }
    server.route("GET", "/organisations/{org}/features/{feature}/contact_tags") { request ->
        server.userOf(request)
        JSONArray(server.all("contact_tags").filter { it.getString("feature_id") == request.params["feature"] })
    }
    server.route("POST", "/organisations/{org}/features/{feature}/contacts") { request ->
        val owner = server.userOf(request).getString("id")
        val userId = request.body.optJSONObject("user")?.optString("id") ?: throw HttpError(422, "no user")
        val contact = JSONObject(request.body.toString()).put("owner_id", owner).put("feature_id", request.params["feature"])
        val contacts = server.collection("contacts")
        val index = (0 until contacts.length()).firstOrNull {
            contacts.getJSONObject(it).let { c -> c.getString("owner_id") == owner && c.getString("feature_id") == request.params["feature"] && c.getJSONObject("user").optString("id") == userId }
        }
        contacts.put(index ?: contacts.length(), contact)
        contact
    }
}
