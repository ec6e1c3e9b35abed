package io.aida.plato.common.dialogs.polls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import io.aida.plato.common.dialogs.users.textRows
import io.aida.plato.models.Poll
import io.aida.plato.utils.json.JsonParser

/** Opens a poll's dialog. */
interface PollDialogListener {
    fun showPollDialog(poll: Poll)
}

/** A poll (the "item" argument): its question and each option with its votes. */
class PollDialog : DialogFragment() {
    val poll get() = Poll(JsonParser.parse(arguments!!.getString("item")!!))

    fun applyStyle() = setStyle(STYLE_NO_TITLE, 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        textRows(requireContext(), listOf(poll.question()) + poll.options().map { it.optString("text") + " " + it.optInt("votes") })
}
