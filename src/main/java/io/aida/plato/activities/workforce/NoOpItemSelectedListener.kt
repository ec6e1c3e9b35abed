/*
 * Item-selection listener that ignores every selection; it is attached to the job-type spinner.
 */
package io.aida.plato.activities.workforce

import io.aida.plato.components.dialogpinners.SingleSpinner

internal object NoOpItemSelectedListener : SingleSpinner.OnItemSelectedListener {
        override fun onItemSelected(position: Int) {
        }
}
