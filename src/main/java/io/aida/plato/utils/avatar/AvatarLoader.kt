/*
 * Avatar images: load hands a non-blank url to Picasso, and otherwise draws initials with the
 * Initials drawable. Initials paints a grey disc across the smaller side, with white centred text
 * sized to the disc's radius.
 */
package io.aida.plato.utils.avatar

import agency.tango.android.avatarview.views.AvatarView
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import io.aida.plato.utils.StringUtils

/** Shows a user's picture in an AvatarView, or the initials of the name on a grey disc when there is none. */
class AvatarLoader {
    fun load(view: AvatarView, imageUrl: String?, name: String?) {
        // Splits the name on spaces, drops blank pieces and keeps the first two, taking each one's
        // first letter in upper case; "north  west station" gives "NW", and a null or empty name
        // gives an empty string over the grey disc.
        if (StringUtils.isPresent(imageUrl)) Picasso.get().load(imageUrl).into(view)
        else view.setImageDrawable(Initials(name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }))
    }

    class Initials(val text: String) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

        override fun draw(canvas: Canvas) {
            // The radius is half the shorter side, so bounds of 100 by 80 give r 40 and a disc
            // that fits the height.
            val r = bounds.width().coerceAtMost(bounds.height()) / 2f
            paint.color = Color.GRAY
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, paint)
            paint.color = Color.WHITE
            paint.textSize = r
            // The baseline sits r/3 below the centre, so capital letters, which stand above the
            // baseline, appear near the middle.
            canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() + r / 3, paint)
        }

        /**
         * Alpha and colour filter go to the one paint, so they apply to both the disc and the
         * text.
         */
        override fun setAlpha(alpha: Int) = paint.setAlpha(alpha)
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
