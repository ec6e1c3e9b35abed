/*
 * Badge calls to the API through the level's ApiClient; every reply is parsed into a model before
 * the callback sees it.
 */
package io.aida.plato.services

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.data.parsed
import io.aida.plato.models.Badge
import io.aida.plato.models.BadgeList
import io.aida.plato.models.User
import org.json.JSONArray
import org.json.JSONObject

/** The organisation's badges, and giving one to a user (the reply is the user with it). */
class BadgeService(context: Context, level: Level) {
    private val api = ApiClient(context, level)

    fun fetchBadges(callback: DataCallback<BadgeList>) = api.get("/badges", parsed(callback) { BadgeList(JSONArray(it)) })

    /**
     * Posts only the badge id to the user's badges path, and the reply is parsed as the whole
     * updated user rather than the badge.
     */
    fun assignBadge(user: User, badge: Badge, callback: DataCallback<User>) =
        api.post("/users/${user.id}/badges", JSONObject().put("badge_id", badge.id), parsed(callback) { User(JSONObject(it)) })
}
