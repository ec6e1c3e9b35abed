/*
 * Loads the first URL of a cover into the view through Picasso. A placeholder shows meanwhile,
 * then AspectImageTarget sets the view's height from the image's proportions.
 */
package io.aida.plato.components.aspectviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.squareup.picasso.Picasso
import io.aida.plato.app.R
import io.aida.plato.models.Cover

/** A cover picture: the first image of a cover, shown at the view's width. */
class CoverImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    fun setCover(cover: Cover) {
        // A cover with no URLs loads nothing and leaves the current image in place.
        cover.urls.firstOrNull()?.let { Picasso.get().load(it).placeholder(R.drawable.image_loading_placeholder).into(AspectImageTarget(context, this, true)) }
    }
}
