/*
 * Binds a question's options to checkable buttons whose state always comes from the stored answer.
 * Subclasses supply the stored ids and how to save them, and every tap saves a new id list and
 * rebinds all rows from it.
 */
package io.aida.plato.components

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.models.AssessmentQuestion

/**
 * A question's options as radio buttons (single select) or check boxes (multi select), checked as the
 * stored answer says. A tap chooses the option (or toggles it for multi select) and saves the choice.
 */
abstract class ChoiceAdapter(protected val question: AssessmentQuestion) : RecyclerView.Adapter<ChoiceAdapter.Holder>() {
    class Holder(val button: CompoundButton) : RecyclerView.ViewHolder(button)

    protected abstract fun selectedIds(): List<String>

    /** Saves the chosen option ids, unless the answer can no longer change. */
    protected abstract fun saveSelection(ids: List<String>)

    override fun getItemCount() = question.options().size

    /**
     * The button kind is chosen per question, not per row, so every row of a question uses the
     * same kind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(if (question.isMultiSelect()) CheckBox(parent.context) else RadioButton(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val option = question.options()[position]
        val ids = selectedIds()
        holder.button.text = option.text()
        holder.button.isChecked = option.id in ids
        holder.button.setOnClickListener {
            // Example with stored ids [a, b]: for multi select, tapping b saves [a] and tapping c
            // saves [a, b, c]; for single select, tapping c saves [c].
            saveSelection(if (!question.isMultiSelect()) listOf(option.id) else if (option.id in ids) ids - option.id else ids + option.id)
            // The button has already toggled itself. Rebinding every row resets each one to the
            // stored answer, which unchecks the other radio buttons and undoes a tap that
            // saveSelection refused.
            notifyDataSetChanged()
        }
    }
}
