/*
 * A Picasso target that sizes or fits an ImageView to the image it gets. Picasso calls
 * onPrepareLoad with the placeholder, then either onBitmapLoaded or onBitmapFailed.
 */
package io.aida.plato.components.aspectviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Shows a loaded image in imageView, keeping its aspect ratio: with fitHeight the view's height follows
 * the image at the view's width, else the image is fitted inside the view. The view holds the target, as
 * Picasso keeps targets only weakly.
 */
class AspectImageTarget(context: Context?, private val imageView: ImageView, private val fitHeight: Boolean) : Target {
    init {
        // Replaces any earlier tag on the view, so a previous target for the same view is no
        // longer held.
        imageView.tag = this
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
        imageView.setImageBitmap(bitmap)
        if (fitHeight && imageView.width > 0 && bitmap.width > 0) {
            // Example: a view 1080 wide and an 800×600 image give a height of 1080 * 600 / 800 =
            // 810; integer division rounds down.
            imageView.layoutParams.height = imageView.width * bitmap.height / bitmap.width
            imageView.requestLayout()
        } else {
            // Used when fitHeight is off or the view has no width yet, as before its first layout.
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        if (errorDrawable != null) imageView.setImageDrawable(errorDrawable)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        if (placeHolderDrawable != null) imageView.setImageDrawable(placeHolderDrawable)
    }
}
