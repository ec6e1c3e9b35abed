/*
 * The dialog rebuilds its body from the poll kept in its own arguments. show lays out the question
 * and one row per option, a tap on a row calls vote, and the server's answer replaces the stored
 * poll before the body is redrawn. Because the poll lives in the arguments, the latest counts also
 * come back when the fragment is recreated.
 */
package io.aida.plato.common.dialogs.polls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import io.aida.plato.Level
import io.aida.plato.common.dialogs.users.textRows
import io.aida.plato.data.DataCallback
import io.aida.plato.models.Poll
import io.aida.plato.services.PollsService
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonParser

/** Opens a poll's dialog. */
interface PollDialogListener {
    fun showPollDialog(poll: Poll)
}

/** A poll (the "item" argument of feature feature_id): its question and each option with its votes; picking an option votes for it. */
class PollDialog : DialogFragment() {
    /**
     * Parsed anew on every access, so each use sees whatever "item" holds at that moment.
     */
    val poll get() = Poll(JsonParser.parse(arguments!!.getString("item")!!))

    fun applyStyle() = setStyle(STYLE_NO_TITLE, 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).also { show(it) }

    private fun show(body: ViewGroup) {
        body.removeAllViews()
        val rows = textRows(requireContext(), listOf(poll.question()) + poll.options().map { it.optString("text") + " " + it.optInt("votes") })
        // Row 0 holds the question, so option i sits at child i + 1.
        poll.options().indices.forEach { option -> rows.getChildAt(option + 1).setOnClickListener { vote(body, option) } }
        body.addView(rows)
    }

    /** Votes through PollsService and shows the counts it answers with; a refused vote shows the server's message. */
    private fun vote(body: ViewGroup, option: Int) {
        val level = Level(JsonParser.parse(arguments!!.getString("level")!!))
        PollsService(requireContext(), arguments!!.getString("feature_id")!!, level).vote(poll.identity, option, object : DataCallback<Poll> {
            override fun onSuccess(data: Poll) {
                // The answer can arrive after the dialog has gone; isAdded keeps the update from
                // reaching a detached fragment, whose requireContext in show would throw.
                if (isAdded) {
                    arguments!!.putString("item", data.toString())
                    show(body)
                }
            }

            override fun onError(errors: List<String>) = ToastUtil.showError(activity, errors.joinToString())
        })
    }
}
