/*
 * Thin readers over a user's JSON: permission flags and standing fields each read one key.
 */
package io.aida.plato.models

import org.json.JSONObject

/** What a user allows others to see and do with them, and may do themselves. */
class UserPermissions(json: JSONObject) : ModelBase(json) {
    fun showAssistantPhone() = bool("show_assistant_phone")
    fun allowsMeetingRequests() = bool("meeting_requests")
    /**
     * This is the same flag as allowsMeetingRequests, so one setting both lets others ask this
     * user and lets this user ask.
     */
    fun canRequestMeeting() = allowsMeetingRequests()
    fun canAssignBadges() = bool("assign_badges")
}

/** A user's standing (rank) in the organisation. */
class Standing(json: JSONObject) : ModelBase(json) {
    val imageUrl get() = string("image_url")
    val title get() = string("title")
    fun color() = string("color")
}
