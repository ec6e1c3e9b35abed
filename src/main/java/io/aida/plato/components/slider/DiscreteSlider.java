/*
 * Wraps a SeekBar so that ticks map to progress values: the tick count sets the maximum, and a
 * position is simply the progress. The two colour setters tint the track behind the thumb and the
 * filled part, and one listener receives every progress change.
 */
package io.aida.plato.components.slider;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** A slider that stops at a number of tick marks; its position is the index of the tick it is on. */
public class DiscreteSlider extends SeekBar {
    public interface OnDiscreteSliderChangeListener {
        void onPositionChanged(int position);
    }

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTickMarkCount(int count) {
        // Five ticks give a max of 4, so positions run from 0 to 4; a count of 0 or 1 gives a max
        // of 0.
        setMax(Math.max(0, count - 1));
    }

    public int getPosition() {
        return getProgress();
    }

    public void setPosition(int position) {
        setProgress(position);
    }

    public void setBackdropFillColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setBackdropStrokeColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setOnDiscreteSliderChangeListener(OnDiscreteSliderChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called on any change, including one made by setPosition, since fromUser is not
                // checked.
                listener.onPositionChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
