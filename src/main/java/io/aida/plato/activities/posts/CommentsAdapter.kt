/*
 * Binds each comment's user name and text into a comment_item row and themes the row on every
 * bind. handleEvent keeps the shown list in step with changes: it looks the incoming comment up in
 * the same CommentList the adapter reads, then replaces it in place or appends it. It sends the
 * matching RecyclerView notification, so only that row redraws.
 */
package io.aida.plato.activities.posts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.Level
import io.aida.plato.app.R
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.CommentEvent
import io.aida.plato.models.CommentList
import io.aida.plato.models.CommentSettings

/** An item's comments: who wrote each and what. (featureId, votable and likers are the callers' context.) */
class CommentsAdapter(context: Context, level: Level, private val comments: CommentList, featureId: String?, votable: Boolean,
                      likers: CommentSettings) : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private val themeHelper = ThemeHelper(context, level)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.user_name)
        val text: TextView = view.findViewById(R.id.comment_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(inflater.inflate(R.layout.comment_item, parent, false))

    override fun getItemCount() = comments.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = comments[position].userName
        holder.text.text = comments[position].text
        themeHelper.themeViews(holder.itemView, listOf(holder.text), listOf(holder.name))
    }

    /** A comment posted or changed elsewhere replaces the shown one with its id, or is added. */
    fun handleEvent(event: CommentEvent) {
        val comment = event.comment
        // indexOf compares with the comment's equals; -1 means no shown comment matches.
        val index = comments.items.indexOf(comment)
        if (index >= 0) {
            comments.items[index] = comment
            notifyItemChanged(index)
        } else {
            // The comment is appended at the end, so its position is size - 1 after the add; with
            // 4 comments shown, the new one lands at index 4.
            comments.add(comment)
            notifyItemInserted(comments.size - 1)
        }
    }

    /**
     * Same as handleEvent, under the onEvent name.
     */
    fun onEvent(event: CommentEvent) = handleEvent(event)
}
