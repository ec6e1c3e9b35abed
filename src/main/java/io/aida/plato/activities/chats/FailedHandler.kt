/*
 * Failure callback for the conversation subscription, given a possibly null ActionCableException;
 * it posts to the modal activity's UI thread only when the fragment has one set.
 */
package io.aida.plato.activities.chats

import com.hosopy.actioncable.ActionCableException
import com.hosopy.actioncable.Subscription
import io.aida.plato.models.Conversation

internal class FailedHandler(conversation: Conversation, private val fragment: ConversationFragment) : Subscription.FailedCallback {
    override fun call(e: ActionCableException?) {
        val activity = fragment.modalActivity
        if(activity != null) {
            activity.runOnUiThread { }
        }
    }
}
