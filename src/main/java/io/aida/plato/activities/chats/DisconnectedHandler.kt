/*
 * Disconnected callback for the conversation subscription; when the fragment has a modal activity
 * it posts a task to that activity's UI thread.
 */
package io.aida.plato.activities.chats

import com.hosopy.actioncable.Subscription
import io.aida.plato.models.Conversation

internal class DisconnectedHandler(conversation: Conversation, private val fragment: ConversationFragment) : Subscription.DisconnectedCallback {
    override fun call() {
        val activity = fragment.modalActivity
        if (activity != null) {
            activity.runOnUiThread { }
        }
    }
}
