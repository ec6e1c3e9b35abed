/*
 * Holds the level that Level.create made last, and derives the socket address and the
 * organisation's time zone from the level it is given.
 */
package io.aida.plato

import android.content.Context
import java.time.ZoneId

/** App-wide calls: the current level, the socket address and the organisation's time zone. */
class AppContext {
    companion object {
        internal var current: Level? = null

        /**
         * Throws NullPointerException until Level.create has set current.
         */
        fun currentLevel(): Level = current!!

        @JvmStatic
        fun socketUrl(): String = AppConfig.socketUrl

        @JvmStatic
        fun getTimeZone(context: Context, level: Level): ZoneId {
            val zone = level.getFeatureProvider(context).getFeature()?.timeZone()
            // A missing or empty zone falls back to UTC, and an id that ZoneId does not recognise
            // makes ZoneId.of throw.
            return if (zone.isNullOrEmpty()) ZoneId.of("UTC") else ZoneId.of(zone)
        }
    }
}
