/*
 * Reads meeting slots and the requests made in them; a request is a slot with a title and a
 * status.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A stretch of a user's time that others can ask to meet in. */
open class Slot(json: JSONObject) : BaseModel(json) {
    /**
     * Both times must be zoned date-time text, or parse throws.
     */
    fun startTime(): ZonedDateTime = ZonedDateTime.parse(string("start_time"))
    fun endTime(): ZonedDateTime = ZonedDateTime.parse(string("end_time"))
    /**
     * The start shows the day name, day and month plus its clock time, and the end shows only its
     * clock time. Both are in English and in their own zones, so a slot from 9:30 to 10:00 ends
     * with "9:30 AM - 10:00 AM".
     */
    fun timeText(): String = startTime().format(DAY_TIME) + " - " + endTime().format(TIME)

    companion object {
        private val DAY_TIME = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.ENGLISH)
        private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    }
}

/** A meeting asked for in a slot, and its answer (pending, accepted, declined). */
class SlotRequest(json: JSONObject) : Slot(json) {
    fun title() = string("title")
    fun status() = string("status")
}

class SlotRequests(items: MutableList<SlotRequest> = ArrayList()) : ModelList<SlotRequest>(items) {
    constructor(json: JSONArray) : this(ModelList(json) { SlotRequest(it) }.items)
}
