/*
 * Looks up each card view by id once, when the holder is made, and keeps it in a field for bind to
 * reuse.
 */
package io.aida.plato.components.timeline

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.aida.plato.app.R
import io.aida.plato.components.aspectviews.FitImageView

/** The views of a timeline card. */
open class TimelineViewHolder(val view: View) {
    /**
     * Each field has a non-null type, so a layout missing one of these ids fails when the holder
     * is created.
     */
    val title: TextView = view.findViewById(R.id.title_text)
    val description: TextView = view.findViewById(R.id.top_description)
    val image: FitImageView = view.findViewById(R.id.content_image)
    val likes: View = view.findViewById(R.id.likes)
    val likesIcon: ImageView = view.findViewById(R.id.likes_icon)
    val likesCount: TextView = view.findViewById(R.id.likes_count)
    val comments: View = view.findViewById(R.id.comments)
    val commentsIcon: ImageView = view.findViewById(R.id.comment)
    val commentsCount: TextView = view.findViewById(R.id.comments_count)
    val share: ImageView = view.findViewById(R.id.share)
}
