/*
 * Satisfies SingleSpinner's listener with an empty callback in one shared object, so a selection
 * changes nothing by itself.
 */
package io.aida.plato.activities.workforce

import io.aida.plato.components.dialogpinners.SingleSpinner

/**
 * Changes are not stored here. submitRequest reads the spinner's selected position.
 */
internal object SingleSpinnerListener : SingleSpinner.OnItemSelectedListener {
    override fun onItemSelected(position: Int) {
    }
}
