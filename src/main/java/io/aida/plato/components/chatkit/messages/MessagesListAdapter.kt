/*
 * Holds a chat's messages in one list with the newest at index 0. addToStart puts live messages on
 * top, addToEnd appends older pages below, and loadMore, called by MessagesList at the bottom row,
 * asks the listener for the next page. Each row is a single TextView whose alignment and colours
 * depend on whether the message's user is the sender.
 */
package io.aida.plato.components.chatkit.messages

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.ConnectMessage

/**
 * Rows of a chat, newest first: the signed-in sender's own messages on the right in the primary
 * colour, the others' on the left under their sender's name.
 */
class MessagesListAdapter<M : ConnectMessage>(private val senderId: String?, imageLoader: (ImageView, String?, Any?) -> Unit,
                                              private val themeHelper: ThemeHelper, strings: LocalizedStrings) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface LoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    private val items = ArrayList<M>()
    private var loadMoreListener: LoadMoreListener? = null
    /**
     * List length at the last load request; loadMore asks again only once the list has grown past
     * it.
     */
    private var askedAt = 0
    /**
     * Last page number requested; the first request is for page 1.
     */
    private var page = 0
    /**
     * Set only while the adapter is attached, so addToStart can scroll; while it is null the
     * scroll is skipped.
     */
    private var list: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        list = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        list = null
    }

    /** Puts the message on top; when asked, scrolls the list to it. */
    fun addToStart(message: M, scroll: Boolean) {
        items.add(0, message)
        // notifyItemInserted(0) moves the other rows down without rebinding them.
        notifyItemInserted(0)
        if (scroll) list?.scrollToPosition(0)
    }

    /** Appends messages (in reverse order when asked) below the loaded ones. */
    fun addToEnd(messages: Iterable<M>, reverse: Boolean) {
        val start = items.size
        // Example: a page delivered oldest first, with reverse set, is stored newest first,
        // matching the list's order.
        items.addAll(if (reverse) messages.reversed() else messages)
        notifyItemRangeInserted(start, items.size - start)
    }

    fun setLoadMoreListener(listener: LoadMoreListener) {
        loadMoreListener = listener
    }

    /** Asks once per list length, so a page that brings nothing ends the paging. */
    internal fun loadMore() {
        if (items.size > askedAt) {
            askedAt = items.size
            // Example: with 20 messages the first call asks for page 1 with 20 and sets askedAt to
            // 20, and later calls do nothing until more arrive; at 40 it asks for page 2. A
            // message added on top also grows the list and so allows another request. An empty
            // list never asks.
            loadMoreListener?.onLoadMore(++page, items.size)
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 12, 24, 12); layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items[position]
        // A message counts as the sender's own when its user id equals senderId.
        val own = message.userId == senderId
        // The cast holds because onCreateViewHolder only builds TextViews.
        val view = holder.itemView as TextView
        // Other people's messages show the sender's name on a line above the text.
        view.text = if (own) message.text else message.userName + "\n" + message.text
        view.gravity = if (own) Gravity.END else Gravity.START
        view.setBackgroundColor(if (own) themeHelper.primaryColor else themeHelper.cardColor)
        view.setTextColor(if (own) themeHelper.textOnPrimaryColor else themeHelper.textOnCardColor)
    }
}
