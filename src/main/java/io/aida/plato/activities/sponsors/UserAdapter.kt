/*
 * Adapts the users collection into avatar thumbnails. The constructor builds a layout inflater, a
 * ThemeHelper for the given level and an AvatarLoader. filteredUsers holds what users.copyUsers()
 * returns, and it is what the count and binding read. Each bind stores the user on its holder and
 * loads the avatar from the user's image URL and name, and tapping a holder opens
 * UserModalActivity for the user last bound to it.
 */
package io.aida.plato.activities.sponsors

import agency.tango.android.avatarview.views.AvatarView

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import io.aida.plato.Level
import io.aida.plato.activities.connects.UserModalActivity
import io.aida.plato.base.BaseViewHolder
import io.aida.plato.base.ThemeHelper
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.avatar.AvatarLoader
import io.aida.plato.models.CommentSettings
import io.aida.plato.models.User
import io.aida.plato.app.R

class UserAdapter(private val context: Context,
                  private val users: CommentSettings,
                  private val level: Level) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    /**
     * The count and binding read this rather than users. It is set once here and never reassigned
     * in this class, which the !! reads below depend on.
     */
    private var filteredUsers: CommentSettings? = users.copyUsers()
    private val inflater: LayoutInflater
    private val helper: ThemeHelper
    private val avatarLoader: AvatarLoader

    init {
        this.inflater = LayoutInflater.from(this.context)
        this.helper = ThemeHelper(this.context, level)
        this.avatarLoader = AvatarLoader()
    }

    override fun getItemCount() : Int {
        return this.filteredUsers!!.size;
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = this.filteredUsers!!.get(position);
        // Holders are reused, so the user is overwritten on every bind and the click listener
        // reads the one currently shown.
        holder.user = user
        avatarLoader.load(holder.avatar, user.imageUrl(), user.getName())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = this.inflater.inflate(R.layout.user_thumbnail_item, parent, false)
        return UserViewHolder(view)
    }

    inner class UserViewHolder(private val view: View) : BaseViewHolder(view) {
        val avatar: AvatarView = view.findViewById(R.id.image)
        private val profileCard: RelativeLayout = this.view.findViewById(R.id.profile_card)
        var user: User? = null

        init {
            this.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, UserModalActivity::class.java)
                    val builder = IntentBuilder(intent)
                    builder.withLevel(level)
                    // The user is sent as its toString() text under the "user" key, with the level
                    // put beside it.
                    builder.putString("user", user!!.toString())

                    builder.applyDefaults()
                    context.startActivity(intent)
                }
            })

            // Card theming runs once per holder when it is created, not on each bind.
            this.setupCard()
        }

        fun setupCard() {
            helper.applyCard(this.profileCard)
        }
    }
}
