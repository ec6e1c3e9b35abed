/*
 * Reads settings JSON, kept as a separate JSONObject copy, and its feature flags, meeting switch
 * and badge switch, each of which reads false when missing.
 */
package io.aida.plato.models

import org.json.JSONObject

/** A feature's (or the organisation's) settings: the JSON itself, with the parts the screens read. */
class Settings(json: JSONObject) : JSONObject(json.toString()) {
    /**
     * A missing "features" object gives flags that all read false.
     */
    fun features() = FeatureFlags(optJSONObject("features") ?: JSONObject())
    fun meetingRules() = MeetingRules(optJSONObject("meetings") ?: JSONObject())
}

class FeatureFlags(json: JSONObject) : ModelBase(json) {
    fun showsStandings() = bool("standings")
}

class MeetingRules(json: JSONObject) : ModelBase(json) {
    fun enabled() = bool("enabled")
}

class BadgeSettings(json: JSONObject) : ModelBase(json) {
    fun enabled() = bool("enabled")
}

/** No session track chosen: the calendar shows every entry. */
class SessionFilters

/** No calendar category chosen: the calendar shows every entry. */
class CalendarFilters
