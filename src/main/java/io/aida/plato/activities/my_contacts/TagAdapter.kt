/*
 * Shows every tag, highlighting those in its own copy of the selection. Each toggle edits that
 * copy and sends a fresh copy to AddContactFragment.
 */
package io.aida.plato.activities.my_contacts

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.Level
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.TagList

/**
 * Tags, the chosen ones filled in the accent colour. Unless read-only, a tap chooses or drops a tag and
 * reports the choice to the screen through setSelectedTags.
 */
class TagAdapter(private val context: Context, private val tags: TagList, selected: TagList, level: Level,
                 private val screen: AddContactFragment, private val readOnly: Boolean) : RecyclerView.Adapter<TagAdapter.Holder>() {
    /**
     * A copy, so toggling never changes the list the caller passed in.
     */
    private val chosen = TagList(ArrayList(selected.items))
    private val theme = ThemeHelper(context, level)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount() = tags.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(context).apply { setPadding(16, 8, 16, 8) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tag = tags[position]
        // Membership uses the tags' equality, so a selected tag shows as chosen only if it equals
        // its entry in tags.
        val on = tag in chosen.items
        holder.text.text = tag.name()
        holder.text.isSelected = on
        holder.text.setBackgroundColor(if (on) theme.accentColor() else Color.TRANSPARENT)
        holder.text.setTextColor(if (on) theme.textOnPrimaryColor else theme.textColor())
        holder.text.setOnClickListener {
            if (!readOnly) {
                // remove returns false when the tag was not chosen, so this one line toggles it: a
                // chosen tag is dropped, and any other is added.
                if (!chosen.items.remove(tag)) chosen.add(tag)
                // The screen gets a new list on every toggle, never the adapter's own.
                screen.setSelectedTags(TagList(ArrayList(chosen.items)))
                // Rebinds only this row so its colours show the new state.
                notifyItemChanged(position)
            }
        }
    }
}
