/*
 * A message that is empty after trimming gets 422; stored messages get an n-numbered id and a
 * timestamp.
 */
package io.aida.plato.stub

import org.json.JSONObject
import java.time.Instant

/** Notifications sent to the organisation: each is stored as received, with its sender. */
fun notificationRoutes(server: StubServer) {
    server.route("POST", "/organisations/{org}/notifications") { request ->
        val user = server.userOf(request)
        val message = request.body.optString("message").trim()
        if (message.isEmpty()) throw HttpError(422, "message is empty")
        val notifications = server.collection("notifications")
        val notification = JSONObject().put("id", "n" + (notifications.length() + 1)).put("message", message)
            .put("user_id", user.getString("id")).put("image", request.body.opt("image")).put("image_name", request.body.opt("image_name"))
            .put("created_at", Instant.now().toString())
        notifications.put(notification)
        notification
    }
}
