/*
 * Shows the CommentSettings entries as rows of names, inflating connect_item for each row and
 * theming it as it binds.
 */
package io.aida.plato.activities.connects

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.Level
import io.aida.plato.app.R
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.CommentSettings

/** A list of users by name. (listener and compact are the callers' list options.) */
class ConnectsAdapter(context: Context, private val users: CommentSettings, level: Level, listener: Any?, compact: Boolean) :
    RecyclerView.Adapter<ConnectsAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private val themeHelper = ThemeHelper(context, level)

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflater.inflate(R.layout.connect_item, parent, false) as TextView)

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = users[position].getName()
        // Theming runs on every bind, with the name view as both the container and the only text
        // view.
        themeHelper.themeViews(holder.name, listOf(holder.name), emptyList())
    }
}
