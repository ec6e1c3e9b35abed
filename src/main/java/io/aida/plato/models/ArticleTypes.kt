/*
 * Wraps an article's optional slideshow and event objects and rebuilds each from the JSON on every
 * read.
 */
package io.aida.plato.models

import org.json.JSONObject

/** An article (poll, presentation); POLL names a poll's comments and likes. */
class ArticleTypes(json: JSONObject) : BaseModel(json) {
    /** A presentation's slides and the event it leads to (both may be absent). */
    val slideshow get() = obj("slideshow")?.let { Slideshow(it) }
    val event get() = obj("event")?.let { PresentationEvent(it) }

    companion object {
        const val POLL = "poll"
        fun getType() = POLL
    }
}
