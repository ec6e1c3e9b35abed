// Stand-in for Flipboard's BottomSheetLayout: a FrameLayout that shows a sheet view at its bottom over a dimmed shade
// (tapping the shade dismisses it).
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private View sheetView;
    private View shade;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the shade and sheet at once, with no slide-up animation, peeking or dragging, unlike
     * the library, which animates the sheet in.
     */
    public void showWithSheetView(View sheetView) {
        dismissSheet();
        shade = new View(getContext());
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> dismissSheet());
        addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        this.sheetView = sheetView;
    }

    public void dismissSheet() {
        if (sheetView == null) return;
        removeView(sheetView);
        removeView(shade);
        sheetView = null;
        shade = null;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }
}
