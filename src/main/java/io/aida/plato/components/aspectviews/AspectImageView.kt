/*
 * Two ImageViews that set their own height from their width: one is square, the other follows the
 * image's proportions.
 */
package io.aida.plato.components.aspectviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** An image view as high as it is wide. */
open class AspectImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent's height constraint is ignored; the height always equals the measured width.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}

/** An image view as wide as its parent, its height following the image's aspect ratio. */
class FitImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val image = drawable
        // With no image, or an image without an intrinsic width, normal measuring applies, which
        // also avoids dividing by zero.
        if (image == null || image.intrinsicWidth <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: a width of 1080 and a 400×300 image give 1080 * 300 / 400 = 810.
        setMeasuredDimension(width, width * image.intrinsicHeight / image.intrinsicWidth)
    }

    /** Drops the shown image, so an earlier one does not linger while the next loads. */
    fun reset() {
        setImageDrawable(null)
        // requestLayout has the height measured again now that the view holds no image.
        requestLayout()
    }
}
