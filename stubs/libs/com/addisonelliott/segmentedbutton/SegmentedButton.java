// Stand-in for SegmentedButton (com.addisonelliott:segmentedbutton): a text button with a drawable whose background,
// text and drawable tint switch to their "selected" colours while its group has it selected; a click selects it.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Unlike the library's SegmentedButton, a plain View that draws its own text and drawable, this
 * stub is a TextView: it shows the drawable as a left compound drawable and recolours itself when
 * setSelected is called.
 */
public class SegmentedButton extends TextView {
    private Integer background, selectedBackground, textColor, selectedTextColor, drawableTint, selectedDrawableTint;
    private Drawable drawable;

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable == null ? null : drawable.mutate();
        refresh();
    }

    @Override
    public void setBackgroundColor(int color) {
        background = color;
        refresh();
    }

    public void setSelectedBackgroundColor(int color) {
        selectedBackground = color;
        refresh();
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        refresh();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        refresh();
    }

    public void setDrawableTint(int color) {
        drawableTint = color;
        refresh();
    }

    public void setSelectedDrawableTint(int color) {
        selectedDrawableTint = color;
        refresh();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refresh();
    }

    @Override
    public boolean performClick() {
        ViewParent parent = getParent();
        if (parent instanceof SegmentedButtonGroup) ((SegmentedButtonGroup) parent).setPosition(((SegmentedButtonGroup) parent).indexOf(this), true);
        return super.performClick();
    }

    private void refresh() {
        boolean on = isSelected();
        Integer back = on && selectedBackground != null ? selectedBackground : background;
        Integer text = on && selectedTextColor != null ? selectedTextColor : textColor;
        Integer tint = on && selectedDrawableTint != null ? selectedDrawableTint : drawableTint;
        if (back != null) super.setBackgroundColor(back);
        if (text != null) super.setTextColor(text);
        if (drawable != null) {
            if (tint != null) drawable.setTint(tint);
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
}
