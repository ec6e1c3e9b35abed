/*
 * Reads the down_votes flag of one feature from the current level's feature data.
 */
package io.aida.plato.activities.forum

import io.aida.plato.AppContext
import io.aida.plato.Plato

/** Whether a feature lets its users vote down (its "down_votes" setting). */
class VoteChecker(private val featureId: String?) {
    fun canDownVote() =
        AppContext.currentLevel().forActivity(Plato.instance)?.findFeature(featureId ?: "")?.getSettings()?.optBoolean("down_votes") == true
}
