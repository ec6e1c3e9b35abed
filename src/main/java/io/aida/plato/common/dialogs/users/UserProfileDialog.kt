/*
 * Builds a dialog's body as plain rows of text. UserProfileDialog shows a user's details with it,
 * and PollDialog uses textRows for its question and options.
 */
package io.aida.plato.common.dialogs.users

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.aida.plato.models.User
import io.aida.plato.utils.json.JsonParser

/** A person's profile (the "user" argument): name, email and phone. */
class UserProfileDialog : DialogFragment() {
    /**
     * Parsed from the arguments on every access.
     */
    val user get() = User(JsonParser.parse(arguments!!.getString("user")!!))

    fun applyStyle() = setStyle(STYLE_NO_TITLE, 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        textRows(requireContext(), listOf(user.getName(), user.email(), user.phone()))
}

/** A dialog's body: one line of text per value given. */
fun textRows(context: Context, texts: List<String?>) = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(32, 32, 32, 32)
    // Null values are dropped, so a user without a phone gets two rows rather than an empty third
    // one, and the rows after a null move up.
    texts.filterNotNull().forEach { addView(TextView(context).apply { text = it }) }
}
