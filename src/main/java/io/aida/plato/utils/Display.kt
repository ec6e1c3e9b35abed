/*
 * Thin entry points that forward size, colour and icon work to ImageUtils; dpToPx and setIconColor
 * throw on a null context because of the !!.
 */
package io.aida.plato.utils

import android.content.Context
import android.graphics.Bitmap

object Display {
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = ImageUtils.dpToPx(context!!, dp)

    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int = ImageUtils.withAlpha(color, alpha)

    /** The icon resId tinted in color. */
    @JvmStatic
    fun setIconColor(context: Context?, resId: Int, color: Int): Bitmap = ImageUtils.tintedBitmap(context!!, resId, color)
}
