/*
 * Contract for a source that reports how many items it holds and loads them asynchronously through
 * a DataCallback.
 */
package io.aida.plato.base;

import io.aida.plato.data.DataCallback;

public interface ItemCallbacks {
    int getItemCount();
    void loadItems(final DataCallback<Object> callback);
}
