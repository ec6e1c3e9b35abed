/*
 * Each check reads one key of the settings object; a missing key gives false, so an empty settings
 * object enables none of the controls.
 */
package io.aida.plato.activities.timeline

import org.json.JSONObject

/** Which controls a timeline feature's settings enable on its items. */
class TimelineFlags(private val settings: JSONObject) {
    fun isLikesEnabled() = settings.optBoolean("likes")
    fun isCommentsEnabled() = settings.optBoolean("comments")
    fun isShareEnabled() = settings.optBoolean("share")
}
