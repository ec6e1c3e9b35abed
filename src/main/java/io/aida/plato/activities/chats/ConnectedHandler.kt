/*
 * Connected callback for the fragment's live conversation subscription; it posts a UI-thread task
 * only while the fragment has a modal activity set.
 */
package io.aida.plato.activities.chats

import com.hosopy.actioncable.Subscription
import io.aida.plato.models.Conversation

internal class ConnectedHandler(conversation: Conversation, private val fragment: ConversationFragment) : Subscription.ConnectedCallback {
    override fun call() {
        val activity = fragment.modalActivity
        if (activity != null) {
            activity.runOnUiThread { }
        }
    }
}
