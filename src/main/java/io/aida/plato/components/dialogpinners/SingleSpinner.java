/*
 * Shows one label from an adapter as its text and opens a single-choice dialog over that adapter
 * when tapped. setItems must run before any tap or setSelected, because both read the adapter and
 * a tap also calls the listener. Choosing a row sets the text, notifies the listener and closes
 * the dialog.
 */
package io.aida.plato.components.dialogpinners;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** A field showing the chosen item of a list; a tap opens the list to choose another. */
public class SingleSpinner extends TextView {
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private ArrayAdapter<String> adapter;
    private OnItemSelectedListener listener;
    private Integer selected;

    public SingleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> new AlertDialog.Builder(context)
                .setSingleChoiceItems(adapter, selected == null ? -1 : selected, (dialog, which) -> {
                    setSelected(which);
                    listener.onItemSelected(which);
                    dialog.dismiss();
                }).show());
    }

    public void setItems(ArrayAdapter<String> adapter, OnItemSelectedListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        // New items clear both the choice and the text.
        selected = null;
        setText("");
    }

    public void setSelected(int position) {
        selected = position;
        setText(adapter.getItem(position));
    }

    /** The chosen position, or null when nothing is chosen. */
    public Integer getSelected() {
        return selected;
    }
}
