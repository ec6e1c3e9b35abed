/*
 * Builds and fills one timeline card inside container. initialize must run first: it clears
 * container, inflates the card, themes its texts and loads the like, comment and share icons. bind
 * then writes an item into the card and wires its controls. The image load is tagged with this
 * component, so pause, release and resume act on this card's load alone.
 */
package io.aida.plato.components.timeline

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import io.aida.plato.Level
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.activities.posts.LikesFragment
import io.aida.plato.activities.posts.PostCommentsFragment
import io.aida.plato.app.R
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.TimelineItem
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.StringUtils

/**
 * One timeline card in container: the item's title, text and image, and the likes, comments and share
 * controls that are enabled. Likes and comments open their screens in the modal host. The list-only
 * options (compact, selectable, listener, header, hiddenIds) are not used for a single card.
 */
class TimelineComponent<VH : TimelineViewHolder>(
    private val container: View, private val level: Level, private val activity: Activity, private val themeHelper: ThemeHelper,
    compact: Boolean, selectable: Boolean, private val showComments: Boolean, private val showLikes: Boolean,
    private val showShare: Boolean, listener: Any?, header: Any?, hiddenIds: List<String>,
) {
    /**
     * Set by initialize; bind, getView and the count-view getters throw if called before it.
     */
    private lateinit var holder: VH
    private var item: TimelineItem? = null
    /**
     * True after release has cancelled the image load, so that resume knows to start it again.
     */
    private var released = false

    @Suppress("UNCHECKED_CAST")
    fun initialize() {
        val parent = container as ViewGroup
        // Clearing first keeps a repeated initialize from stacking a second card.
        parent.removeAllViews()
        // The holder is always a plain TimelineViewHolder, whatever VH is declared as.
        holder = TimelineViewHolder(LayoutInflater.from(activity).inflate(R.layout.timeline_card, parent, false)) as VH
        parent.addView(holder.view)
        themeHelper.themeViews(holder.view, listOf(holder.description, holder.likesCount, holder.commentsCount), listOf(holder.title))
        holder.likesIcon.setImageBitmap(ImageUtils.load(activity, R.drawable.likes, themeHelper.primaryColor))
        holder.commentsIcon.setImageBitmap(ImageUtils.load(activity, R.drawable.comments, themeHelper.primaryColor))
        holder.share.setImageBitmap(ImageUtils.load(activity, R.drawable.share, themeHelper.primaryColor))
    }

    fun bind(position: Int, item: TimelineItem) {
        holder.title.text = item.title
        holder.title.visibility = if (StringUtils.isEmpty(item.title)) View.GONE else View.VISIBLE
        holder.description.text = item.description
        holder.image.reset()
        holder.image.visibility = if (StringUtils.isEmpty(item.imageUrl)) View.GONE else View.VISIBLE
        // Stored before loadImage, which reads the item from this field.
        this.item = item
        loadImage()
        // count shows null and 0 as blank, so 0 likes gives "" and 12 gives "12".
        holder.likesCount.text = count(item.getLikesCount())
        holder.commentsCount.text = count(item.getCommentsCount())
        holder.likes.visibility = if (showLikes) View.VISIBLE else View.GONE
        holder.comments.visibility = if (showComments) View.VISIBLE else View.GONE
        holder.share.visibility = if (showShare) View.VISIBLE else View.GONE
        holder.likes.setOnClickListener { open(LikesFragment::class.java, item) }
        holder.comments.setOnClickListener { open(PostCommentsFragment::class.java, item) }
        holder.share.setOnClickListener {
            // Shares the title and the description on separate lines, dropping whichever is null;
            // a post with only a title shares just the title.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, listOfNotNull(item.title, item.description).joinToString("\n"))
            activity.startActivity(Intent.createChooser(send, null))
        }
    }

    private fun loadImage() {
        if (StringUtils.isNotEmpty(item!!.imageUrl)) {
            // The placeholder shows until the picture arrives; an empty URL skips the load and
            // leaves the view hidden by bind.
            Picasso.get().load(item!!.imageUrl).placeholder(R.drawable.image_loading_placeholder).tag(this).into(holder.image)
        }
    }

    private fun count(count: Int?) = if (count == null || count == 0) "" else count.toString()

    private fun open(fragment: Class<*>, item: TimelineItem) {
        // ModalActivity receives the level as text, the fragment's class name, and the item's
        // type, id and feature id.
        activity.startActivity(Intent(activity, ModalActivity::class.java).putExtra("level", level.toString())
            .putExtra("fragment", fragment.name).putExtra("type", item.typeName())
            .putExtra("identity", item.id).putExtra("feature_id", item.featureId))
    }

    fun getView(): View = holder.view

    fun getLikesCountView() = holder.likesCount

    fun getCommentsCountView() = holder.commentsCount

    /** The card's image load waits while the screen is paused; a released load starts again on resume. */
    fun pause() = Picasso.get().pauseTag(this)

    fun release() {
        // Cancelling drops the request outright, unlike pause, so released records that the image
        // must be loaded anew.
        Picasso.get().cancelTag(this)
        released = true
    }

    fun resume() {
        Picasso.get().resumeTag(this)
        // Reloads only if a release came before and an item is bound; the flag is then cleared.
        if (released && item != null) loadImage()
        released = false
    }
}
