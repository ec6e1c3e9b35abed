/*
 * Wraps the level JSON, exposes its organisation id and builds FeatureProvider objects for it. Two
 * levels are equal when their organisation ids match.
 */
package io.aida.plato

import android.content.Context
import io.aida.plato.data.FeatureProvider
import org.json.JSONObject

/**
 * The level the app runs at: the organisation a screen belongs to, passed between screens as JSON in
 * the "level" extra.
 */
class Level(private val json: JSONObject) {
    /**
     * getString throws JSONException when organisation_id is missing, so every level JSON must
     * carry it.
     */
    val organisationId: String = json.getString("organisation_id")

    fun getFeatureProvider(context: Context) = FeatureProvider(context, this)

    /**
     * Each of these accessors builds a new FeatureProvider per call, while forActivity returns
     * that provider's feature instead.
     */
    fun getDataStore(context: Context) = getFeatureProvider(context)

    fun repository(context: Context) = getFeatureProvider(context)

    fun forActivity(context: Context) = getFeatureProvider(context).getFeature()

    fun featureStore(context: Context) = getFeatureProvider(context)

    /**
     * Yields the full JSON, so a Level can be rebuilt from its string.
     */
    override fun toString(): String = json.toString()

    override fun equals(other: Any?) = other is Level && other.organisationId == organisationId

    override fun hashCode() = organisationId.hashCode()

    companion object FACTORY {
        // Also makes the new level AppContext's current one, so the most recently created level
        // wins.
        fun create(json: JSONObject): Level = Level(json).also { AppContext.current = it }
    }
}
