/*
 * ContactRepository writes each contact to the device first and then posts it.
 * ContactTagRepository serves the last fetched tag list until a new fetch replaces it.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.models.Contact
import io.aida.plato.models.TagList
import org.json.JSONArray
import org.json.JSONObject

/** A contacts feature's saved contacts, kept on the device by user id and sent to the server. */
class ContactRepository(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)
    /**
     * There is one preferences file per organisation and feature, keyed by user id.
     */
    private val prefs = context.getSharedPreferences("contacts." + level.organisationId + "." + featureId, Context.MODE_PRIVATE)

    fun findById(userId: String?): Contact? = prefs.getString(userId, null)?.let { Contact(JSONObject(it)) }

    fun save(contact: Contact) {
        prefs.edit().putString(contact.user.id, contact.toString()).apply()
        // The reply is ignored: success and failure both end in empty handlers, and the local copy
        // stays either way.
        api.post("/features/$featureId/contacts", JSONObject(contact.toString()), DataCallback { })
    }
}

/** The tags a contacts feature offers; the last fetched list is kept on the device. */
class ContactTagRepository(context: Context, private val featureId: String, level: Level) {
    private val api = ApiClient(context, level)
    private val prefs = context.getSharedPreferences("contact_tags." + level.organisationId, Context.MODE_PRIVATE)

    /**
     * Before any fetch, this yields an empty list parsed from "[]".
     */
    fun cachedData() = TagList(JSONArray(prefs.getString(featureId, "[]")))

    fun fetch(callback: DataCallback<TagList>) = api.get("/features/$featureId/contact_tags", parsed(callback) {
        // The raw reply text is cached before it is parsed.
        prefs.edit().putString(featureId, it).apply()
        TagList(JSONArray(it))
    })
}
