/*
 * Each call draws new random x values, so each emoji gets its own track; the two control points
 * sit at two thirds and one third of the height.
 */
package io.aida.plato.activities.nunify.agenda

import android.graphics.Path
import kotlin.random.Random

/** The path a reaction emoji floats along: from the bottom right, swaying, up to the top of an area width x height. */
object FloatingPath {
    fun create(width: Int, height: Int): Path {
        // A width of 0 becomes 1, so the random x values still spread over [0, 1).
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.toFloat()
        return Path().apply {
            moveTo(w, h)
            cubicTo(Random.nextFloat() * w, h * 2 / 3, Random.nextFloat() * w, h / 3, Random.nextFloat() * w, 0f)
        }
    }
}
