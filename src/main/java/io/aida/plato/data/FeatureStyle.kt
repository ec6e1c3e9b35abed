/*
 * layout is read once, at construction, and is null when the config, the feature, its settings or
 * the key is missing.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.Level

/** A feature's list style (its "layout" setting) as the organisation's config gives it. */
class FeatureStyle(context: Context, featureId: String, level: Level) {
    val layout: String? = level.getFeatureProvider(context).getFeature()?.findFeature(featureId)?.getSettings()?.optString("layout", null)
}
