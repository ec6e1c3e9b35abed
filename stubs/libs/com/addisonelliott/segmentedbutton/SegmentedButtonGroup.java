// Stand-in for SegmentedButtonGroup (com.addisonelliott:segmentedbutton): a horizontal row of SegmentedButtons that
// keeps the selected position, marks that button selected, and draws its border and dividers.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {
    private int position;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The animate flag is ignored in this stub, so the selection always changes at once. In the
     * library, passing true animates the selection moving to the new button.
     */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        updateButtons();
    }

    public void setBorder(int width, int color, int dashWidth, int dashGap) {
        GradientDrawable border = new GradientDrawable();
        border.setStroke(width, color, dashWidth, dashGap);
        setBackground(border);
        setPadding(width, width, width, width);
    }

    public void setDivider(int color, int width, int radius, int padding) {
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(color);
        divider.setSize(width, 0);
        divider.setCornerRadius(radius);
        setDividerDrawable(divider);
        setDividerPadding(padding);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /** Index of the button among the group's buttons. */
    int indexOf(SegmentedButton button) {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == button) return index;
            if (child instanceof SegmentedButton) index++;
        }
        return -1;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateButtons();
    }

    private void updateButtons() {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SegmentedButton) child.setSelected(index++ == position);
        }
    }
}
