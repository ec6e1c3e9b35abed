/*
 * Builds the button's background from two colours. Each setter stores its colour and rebuilds a
 * two-state oval background, so the setters work in either order.
 */
package io.aida.plato.components.floatingactionbutton

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.ImageButton

/** A round button with an icon, in one colour and another while pressed. */
class FloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageButton(context, attrs) {
    /**
     * Both colours start at 0, which is fully transparent, until they are set.
     */
    private var normal = 0
    private var pressed = 0

    fun setColorNormal(color: Int) { normal = color; paint() }

    fun setColorPressed(color: Int) { pressed = color; paint() }

    fun setIconDrawable(icon: Drawable) = setImageDrawable(icon)

    private fun paint() {
        background = StateListDrawable().apply {
            // The pressed state goes in first because the state list uses the first matching
            // entry, and the empty set matches every state.
            addState(intArrayOf(android.R.attr.state_pressed), oval(pressed))
            addState(intArrayOf(), oval(normal))
        }
    }

    private fun oval(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
}
