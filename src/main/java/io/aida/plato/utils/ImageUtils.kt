/*
 * Bitmap and colour helpers. tintedBitmap decodes a drawable resource and passes it to tint, which
 * redraws it through an SRC_IN colour filter, and the other icon names forward to these. dpToPx
 * and withAlpha are small sums on screen density and the alpha channel.
 */
package io.aida.plato.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/** Icons tinted in a theme colour, and small colour and size sums. */
object ImageUtils {
    @JvmStatic
    fun decodeResource(resources: Resources, resId: Int): Bitmap = BitmapFactory.decodeResource(resources, resId)

    /** A copy of bitmap with every visible pixel in color. */
    @JvmStatic
    fun tint(context: Context, bitmap: Bitmap, color: Int): Bitmap {
        // ARGB_8888 gives the copy an alpha channel whatever the source's config is.
        val tinted = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent pixels stay
        // clear and visible pixels become color at their own opacity.
        val paint = Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
        Canvas(tinted).drawBitmap(bitmap, 0f, 0f, paint)
        return tinted
    }

    @JvmStatic
    fun tintedBitmap(context: Context, resId: Int, color: Int): Bitmap =
        tint(context, decodeResource(context.resources, resId), color)

    @JvmStatic
    fun getTintedBitmap(context: Context, resId: Int, color: Int) = tintedBitmap(context, resId, color)

    @JvmStatic
    fun load(context: Context, resId: Int, color: Int) = tintedBitmap(context, resId, color)

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)

    /** color with its alpha set to alpha (0 to 1). */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color))
}
