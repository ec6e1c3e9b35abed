/*
 * Called when the server rejects the conversation subscription; it posts a task on the modal
 * activity's UI thread and skips this when none is set.
 */
package io.aida.plato.activities.chats

import com.hosopy.actioncable.Subscription
import io.aida.plato.models.Conversation

internal class RejectedHandler(conversation: Conversation, private val fragment: ConversationFragment) : Subscription.RejectedCallback {
    override fun call() {
        val activity = fragment.modalActivity

        if (activity != null) {
            activity.runOnUiThread { }
        }
    }
}
