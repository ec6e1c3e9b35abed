/*
 * Pairs a RecyclerView with MessagesListAdapter so that reaching the bottom row calls the
 * adapter's loadMore, which decides whether to ask for another page.
 */
package io.aida.plato.components.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A chat's message list, newest on top; scrolling to its last (oldest) row asks the adapter for more. */
class MessagesList(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    fun setAdapter(adapter: MessagesListAdapter<*>?) {
        val manager = LinearLayoutManager(context)
        // A plain vertical layout, so row 0, where addToStart puts new messages, sits at the top.
        layoutManager = manager
        super.setAdapter(adapter)
        // Calling setAdapter again replaces the old listener instead of adding one more per call.
        clearOnScrollListeners()
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (adapter != null && manager.findLastVisibleItemPosition() == adapter.itemCount - 1) adapter.loadMore()
            }
        })
    }
}
