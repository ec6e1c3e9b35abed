/*
 * Binds a BadgeList into vertical cells built in code. When it is built with assign and a user, a
 * tap calls BadgeService. On success it shows a toast and posts the returned user on the default
 * EventBus as a CommentPostedEvent.
 */
package io.aida.plato.activities.connects

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.greenrobot.event.EventBus
import io.aida.plato.Level
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.base.ThemeHelper
import io.aida.plato.data.DataCallback
import io.aida.plato.models.Badge
import io.aida.plato.models.BadgeList
import io.aida.plato.models.User
import io.aida.plato.services.BadgeService
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil

/**
 * Badges with their image and name. Given a user to assign to, a tap gives that user the badge and
 * posts the updated user on the bus.
 */
open class BadgeGridAdapter(private val context: Context, private val badges: BadgeList, private val level: Level,
                            private val assign: Boolean = false, private val user: User? = null) :
    RecyclerView.Adapter<BadgeGridAdapter.Holder>() {
    private val theme = ThemeHelper(context, level)

    class Holder(view: LinearLayout) : RecyclerView.ViewHolder(view) {
        // The image is fixed at 96 by 96 pixels and sits above the name.
        val image = ImageView(view.context).also { view.addView(it, LinearLayout.LayoutParams(96, 96)) }
        val name = TextView(view.context).also { view.addView(it) }
    }

    override fun getItemCount() = badges.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(12, 12, 12, 12)
    }).also { theme.applyTextColors(listOf(it.name)) }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val badge = badges[position]
        holder.name.text = badge.name()
        // Picasso loads an image only when an image URL is present.
        if (StringUtils.isPresent(badge.imageUrl())) Picasso.get().load(badge.imageUrl()).into(holder.image)
        // A listener is set on every item, but it acts only when assign is true and a user was
        // given.
        holder.itemView.setOnClickListener { if (assign && user != null) assign(user, badge) }
    }

    private fun assign(user: User, badge: Badge) = BadgeService(context, level).assignBadge(user, badge, object : DataCallback<User> {
        override fun onSuccess(data: User) {
            ToastUtil.show(context, badge.name() + " assigned to " + data.fullName())
            // The event carries the updated user's JSON together with User's model type.
            EventBus.getDefault().post(CommentPostedEvent(data.toString(), User.modelType()))
        }

        // All error messages are joined with ", " into one toast.
        override fun onFailure(errors: List<String>) = ToastUtil.show(context, errors.joinToString())
    })
}

/** The user's own badges in one row. */
class BadgeRowAdapter(context: Context, badges: BadgeList, level: Level) : BadgeGridAdapter(context, badges, level)
