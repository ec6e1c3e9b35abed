/*
 * Abstract RecyclerView view holder that only passes its item view to the base constructor.
 */
package io.aida.plato.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {


    public BaseViewHolder(View v) {
        super(v);
    }
}
