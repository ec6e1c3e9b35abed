/*
 * Keeps small models on the device as JSON text in one shared preferences file. Each key joins
 * kind, organisation, feature, user id and the item key, and reading rebuilds the model through
 * the given factory. ItemStore exposes this as an AnswerRepository keyed by record id.
 */
package io.aida.plato.store

import android.content.Context
import io.aida.plato.AppSession
import io.aida.plato.Level
import io.aida.plato.models.ModelBase
import io.aida.plato.store.core.AnswerRepository
import io.aida.plato.models.ViewRecord
import org.json.JSONObject

/** Models kept on the device as JSON, one set per kind, organisation, feature and signed-in user. */
open class DeviceStore<T : ModelBase>(context: Context, kind: String, featureId: String, level: Level, private val create: (JSONObject) -> T) {
    private val prefs = context.getSharedPreferences("device_store", Context.MODE_PRIVATE)
    /**
     * The user id is read once here, so a store keeps the keys of whoever was signed in when it
     * was made.
     */
    private val prefix = "$kind.${level.organisationId}.$featureId.${AppSession.getUserId(context, level)}."

    /**
     * A null key becomes the text null inside the key, both on read and on write.
     */
    protected fun read(key: String?): T? = prefs.getString(prefix + key, null)?.let { create(JSONObject(it)) }

    protected fun write(key: String?, item: T) {
        prefs.edit().putString(prefix + key, item.toString()).apply()
    }
}

/** The items the signed-in user has viewed in a feature. */
class ItemStore(context: Context, featureId: String, level: Level) :
    DeviceStore<ViewRecord>(context, "views", featureId, level, ::ViewRecord), AnswerRepository<ViewRecord> {
    override fun find(id: String?) = read(id)
    override fun save(item: ViewRecord) = write(item.id, item)
}
