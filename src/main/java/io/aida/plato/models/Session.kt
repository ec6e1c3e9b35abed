/*
 * Reads an agenda's sessions with their tracks, places and images, and filters lists of them. Each
 * CalendarEvents filter returns a new list that shares the same Session objects, so filters can be
 * chained. Track and place matching rests on BaseModel equality, that is, on the same class and
 * the same id.
 */
package io.aida.plato.models

import io.aida.plato.AppContext
import io.aida.plato.Plato
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZonedDateTime

/** A session of an agenda feature: its times, place, image and track. */
class Session(json: JSONObject) : BaseModel(json) {
    /**
     * title and location are read once, when the session is built, unlike the other getters.
     */
    val title: String? = string("title")
    val location: Location? = obj("location")?.let(::Location)

    fun startTime() = time("start_time")
    fun endTime() = time("end_time")
    fun image(): Image? = obj("image")?.let(::Image)
    fun isLive() = bool("live")
    fun track(): Track? = obj("track")?.let(::Track)

    /** A time in the event's time zone. */
    private fun time(key: String): ZonedDateTime =
        ZonedDateTime.parse(string(key)).withZoneSameInstant(AppContext.getTimeZone(Plato.instance, AppContext.currentLevel()))
    /**
     * Throws when the session has no id.
     */
    val identity: String get() = id!!
    val description get() = string("description")
    /** How it is streamed live ("stream_type": agora, rtmp, hls, or none). */
    fun isAgoraStream() = string("stream_type") == "agora"
    fun isRtmpStream() = string("stream_type") == "rtmp"
    fun isHlsStream() = string("stream_type") == "hls"
    /** Whether its video can be enlarged to the whole screen. */
    fun isExpandable() = bool("expandable")
}

/** A feature's sessions, as the server lists them. */
class Sessions(items: MutableList<Session>) : CalendarEvents<Session>(items) {
    constructor(json: JSONArray) : this(MutableList(json.length()) { Session(json.getJSONObject(it)) })
}

/** Sessions narrowed by tracks, places or text; each narrowing gives a new list. */
open class CalendarEvents<T : Session>(items: MutableList<T>) : ModelList<T>(items) {
    /**
     * Copies the list, not the sessions.
     */
    fun copy() = CalendarEvents(ArrayList(items))

    /**
     * A session is kept only when its track's id matches a chosen track's id, so a session without
     * a track is never kept.
     */
    fun filterByTracks(tracks: TrackFilter) = CalendarEvents(items.filterTo(ArrayList()) { it.track() in tracks.items })

    fun filterByLocations(locations: LocationFilter) = CalendarEvents(items.filterTo(ArrayList()) { it.location in locations.items })

    /**
     * The query is trimmed and matched case-insensitively anywhere in the title: " keynote " keeps
     * "Opening Keynote", and a blank query keeps every session.
     */
    fun search(text: String) = CalendarEvents(items.filterTo(ArrayList()) { it.title.orEmpty().contains(text.trim(), ignoreCase = true) })
}

class Track(json: JSONObject) : BaseModel(json) {
    val title get() = string("title")
    fun color() = string("color")
}

class Location(json: JSONObject) : BaseModel(json) {
    val title get() = string("title")
    val address get() = string("address")
    fun hasCoordinates() = jsonObject.has("latitude") && jsonObject.has("longitude")
    fun hasAddress() = !address.isNullOrBlank()
    /**
     * A latitude of 12.5 and a longitude of 77.25 give "12.5, 77.25".
     */
    fun coordinates() = if (hasCoordinates()) "${double("latitude")}, ${double("longitude")}" else null
}

/** The tracks / places chosen to narrow an agenda (none chosen: no narrowing). */
class TrackFilter(items: MutableList<Track> = ArrayList()) : ModelList<Track>(items)

class LocationFilter(items: MutableList<Location> = ArrayList()) : ModelList<Location>(items)

/** An image given as {"url": ...}. */
class Image(json: JSONObject) : ModelBase(json) {
    fun url() = string("url")
}
