// Stand-in for header-decor's StickyHeaderAdapter: gives each item position a header id and creates/binds header holders.
package ca.barrenechea.widget.recyclerview.decoration;

import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewHolder, int position);
}
