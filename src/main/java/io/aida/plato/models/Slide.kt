/*
 * Reads a presentation: its slides, each an image or a YouTube slide, and the event and view
 * records tied to it.
 */
package io.aida.plato.models

import org.json.JSONObject

/** A presentation's slides, in order. */
class Slideshow(json: JSONObject) : ModelBase(json) {
    /**
     * The slides are parsed again on each read, and slideCount parses them once more just to count
     * them.
     */
    val slides get() = list("slides") { Slide(it) }
    val slideCount get() = slides.size
}

/** One slide: an image or a YouTube video (youtube_url holds the video id) with its texts. */
class Slide(json: JSONObject) : BaseModel(json) {
    val title get() = string("title")
    val description get() = string("description")
    val subtext get() = string("subtext")
    val imageUrl get() = string("image_url")
    /**
     * Reads "" when absent.
     */
    val youtubeUrl get() = string("youtube_url") ?: ""
    /**
     * A slide_type other than image or youtube makes both checks false.
     */
    val isImageSlide get() = string("slide_type") == "image"
    val isYoutubeSlide get() = string("slide_type") == "youtube"
}

/** The event a presentation leads to once its last slide is passed. */
class PresentationEvent(json: JSONObject) : ModelBase(json) {
    fun getTitle() = string("title")
    fun getText() = string("text")
    fun getImageUrl() = string("image_url")
    fun getExternalUrl() = string("external_url")
    fun getMobileUrl() = string("mobile_url")
}

/** A user's view of an item (a presentation seen to its last slide); its id is the item's. */
class ViewRecord(json: JSONObject) : BaseModel(json) {
    /**
     * Equality and hashing follow item_id, so two records of the same item are equal.
     */
    override val id get() = string("item_id")
}
