/*
 * Base adapters over a ModelList. The first counts every item. The second lets subclasses narrow
 * the rows through filtered() and leaves the count to them.
 */
package io.aida.plato.components.adapters

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.Level
import io.aida.plato.models.ModelList

/** A list adapter over a model list (items). */
abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder?>(protected val items: ModelList<T>) : RecyclerView.Adapter<VH>() {
    override fun getItemCount() = items.size
}

/** A list adapter over a model list (in its list view, layout) that shows the rows of filtered(). */
abstract class BaseRecyclerAdapter2<T, VH : RecyclerView.ViewHolder>(context: Context, level: Level, protected val items: ModelList<T>,
                                                                     listener: CategoryListener, layout: View) : RecyclerView.Adapter<VH>() {
    /**
     * Returns all items unless a subclass overrides it. getItemCount is not defined here, so each
     * subclass decides whether it counts items or filtered().
     */
    open fun filtered(): ModelList<T> = items
}

/** Told of the categories a categorised list shows (no calls yet). */
interface CategoryListener
