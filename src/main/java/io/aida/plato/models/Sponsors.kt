/*
 * Sponsor categories read from a JSON array, with their sponsors addressed by one flat position
 * that runs through all categories in order.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** A feature's sponsor categories; their sponsors read as one list, category after category. */
class SponsorCategories(json: JSONArray) : ModelList<SponsorCategory>(json, ::SponsorCategory) {
    val sponsorCount get() = items.sumOf { it.sponsors.size }

    fun getSponsorAt(position: Int): Sponsor? = items.flatMap { it.sponsors }.getOrNull(position)

    /**
     * The running end adds each category's size in turn; with sizes 2 and 3 the ends are 2 and 5,
     * so position 3 falls in category 1, and a position past the last sponsor gives -1.
     */
    fun getCategoryIndexForSponsorAt(position: Int): Int {
        var end = 0
        items.forEachIndexed { index, category -> end += category.sponsors.size; if (position < end) return index }
        return -1
    }
}

class SponsorCategory(json: JSONObject) : BaseModel(json) {
    val title get() = string("title")
    val sponsors: List<Sponsor> = list("sponsors", ::Sponsor)
}

/** A sponsor's cover: its image urls. */
class Cover(json: JSONObject) : ModelBase(json) {
    val urls: List<String> get() = array("urls").let { a -> List(a.length()) { a.getString(it) } }
}
