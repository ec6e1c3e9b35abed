// Stand-in for Flipboard's MenuSheetView: a titled sheet listing the visible items of an inflated menu; a tap on a
// row hands its MenuItem to the click listener.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;

public class MenuSheetView extends FrameLayout {
    public enum MenuType { LIST, GRID }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Menu menu;
    private final OnMenuItemClickListener listener;
    private final LinearLayout rows;
    private final CharSequence title;

    /**
     * The menuType argument is ignored, so GRID also gives a plain list here, while the library
     * lays GRID items out in a grid.
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        this.menu = new MenuBuilder(context);
        this.listener = listener;
        this.title = title;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundColor(Color.WHITE);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateMenu();
    }

    public void inflateMenu(int menuRes) {
        new MenuInflater(getContext()).inflate(menuRes, menu);
        updateMenu();
    }

    public Menu getMenu() {
        return menu;
    }

    /** Rebuilds the rows from the menu (also done on attach, so titles changed after inflating show). */
    public void updateMenu() {
        rows.removeAllViews();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        if (title != null && title.length() > 0) rows.addView(row(title, pad));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            TextView row = row(item.getTitle(), pad);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(pad);
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            rows.addView(row);
        }
    }

    private TextView row(CharSequence text, int pad) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateMenu();
    }
}
