/*
 * Holds labels plus one checked flag per label, shows the checked labels as its text, and opens a
 * multi-choice dialog when tapped. setItems must come first, because it sets the size that every
 * later flag array is fitted to.
 */
package io.aida.plato.components.dialogpinners

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.TextView

/** A field showing the checked items of a list; a tap opens the list to check or uncheck them. */
class MultiSpinner(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    interface SelectionListener {
        fun onSelectionChanged(selected: BooleanArray)
    }

    private var items: Array<String> = arrayOf()
    private var selected = BooleanArray(0)
    private var listener: SelectionListener? = null

    init {
        setOnClickListener {
            // Each toggle writes the flag, redraws the text and gives the listener a copy of the
            // flags.
            AlertDialog.Builder(context).setMultiChoiceItems(items, selected) { _, which, checked ->
                selected[which] = checked
                showSelection()
                listener?.onSelectionChanged(selected.copyOf())
            }.setPositiveButton(android.R.string.ok, null).show()
        }
    }

    fun setItems(adapter: ArrayAdapter<String>, allSelected: Boolean, listener: SelectionListener) {
        items = Array(adapter.count) { adapter.getItem(it) ?: "" }
        this.listener = listener
        setSelected(BooleanArray(items.size) { allSelected })
    }

    fun setSelected(selected: BooleanArray) {
        // Fits the flags to the item count: with three items, [true] becomes [true, false, false],
        // and a longer array is cut short.
        this.selected = selected.copyOf(items.size)
        showSelection()
    }

    fun getSelected(): BooleanArray = selected.copyOf()

    private fun showSelection() {
        text = items.filterIndexed { i, _ -> selected[i] }.joinToString(", ")
    }
}
