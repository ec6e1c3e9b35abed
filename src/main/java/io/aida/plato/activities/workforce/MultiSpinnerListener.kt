/*
 * Receives selection changes from the multi-select spinner of one additional field; neither branch
 * changes any state, so the chosen values are read back from the spinner when the form is
 * submitted.
 */
package io.aida.plato.activities.workforce

import io.aida.plato.components.dialogpinners.MultiSpinner
import io.aida.plato.models.AdditionalField

internal class MultiSpinnerListener(private val additionalField: AdditionalField) : MultiSpinner.SelectionListener {
    override fun onSelectionChanged(selected: BooleanArray) {
        if (additionalField.isSingleSelect) {
        } else {
        }
    }
}
