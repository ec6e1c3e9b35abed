/*
 * A user profile read from JSON, with several names for the same fields, and two checks that
 * combine both users' permissions with a feature's settings. Both checks rule out acting on
 * oneself by comparing ids, so when both ids are null they compare equal and the check fails.
 */
package io.aida.plato.models

import org.json.JSONObject

class User(json: JSONObject) : BaseModel(json) {
    fun getName() = string("name")
    fun fullName() = getName()
    fun avatarName() = getName()
    fun avatarText() = getName()
    fun statusText() = string("status")
    fun status() = statusText()
    fun designation() = string("designation")
    fun company() = string("company")
    fun email() = string("email")
    fun phone() = string("phone")
    fun assistantPhone() = string("assistant_phone")
    fun about() = string("about")
    fun imageUrl() = string("image_url")
    fun isChatEnabled() = bool("chat_enabled")
    /**
     * A missing permissions object is read as an empty one, so this never returns null.
     */
    fun permissions() = UserPermissions(obj("permissions") ?: JSONObject())
    fun badges() = BadgeList(array("badges"))
    fun sessions() = Sessions(array("sessions"))
    fun meetings() = SlotRequests(array("meetings"))
    /**
     * Null when the user has no standing object.
     */
    fun standing() = obj("standing")?.let { Standing(it) }

    /** Meetings with other show where the organisation has meetings on and both users take meeting requests. */
    fun canSeeMeetingsWith(other: User, rules: MeetingRules) =
        rules.enabled() && other.id != id && permissions().allowsMeetingRequests() && other.permissions().allowsMeetingRequests()

    /** Badges go to others only, by users allowed to give them, where the feature gives badges. */
    fun canAssignBadge(other: User, settings: BadgeSettings) = settings.enabled() && other.id != id && permissions().canAssignBadges()

    companion object {
        /** The type an update of a user is posted under on the bus. */
        fun modelType() = "User"
        // The update event type is the same string as modelType.
        fun updateEventType() = modelType()
    }
    fun name() = getName()
}
