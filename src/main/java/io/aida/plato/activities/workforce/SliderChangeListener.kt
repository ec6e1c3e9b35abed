/*
 * Satisfies DiscreteSlider's change listener with an empty callback, so moving the slider changes
 * nothing by itself.
 */
package io.aida.plato.activities.workforce

import io.aida.plato.components.slider.DiscreteSlider

/**
 * Changes are not stored here. submitRequest reads the slider's position.
 */
internal class SliderChangeListener(private val slider: DiscreteSlider) : DiscreteSlider.OnDiscreteSliderChangeListener {
    override fun onPositionChanged(position: Int) {
    }
}
