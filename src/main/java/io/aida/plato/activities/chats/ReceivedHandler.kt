/*
 * Handles each payload pushed over the conversation subscription: on the modal activity's UI
 * thread it parses the JSON string into a message and prepends it to the fragment's list and
 * adapter.
 */
package io.aida.plato.activities.chats

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.hosopy.actioncable.Subscription
import io.aida.plato.models.ConnectMessage
import io.aida.plato.models.Conversation
import io.aida.plato.utils.json.JsonParser

internal class ReceivedHandler(conversation: Conversation, private val fragment: ConversationFragment) : Subscription.ReceivedCallback {
    override fun call(data: JsonElement?) {
        val activity = fragment.modalActivity

        if (activity != null) {
            activity.runOnUiThread {
                val messageStr = (data as JsonPrimitive).asString
                val json = JsonParser.parse(messageStr)
                val message = ConnectMessage(json)

                // Messages from the current user are skipped, because the send button's success
                // path already prepends the sender's own messages.
                if (message.userId != fragment.currentUser.id) {
                    fragment.messages.add(0, message)
                    val adapter = fragment.messagesAdapter
                    if(adapter != null) {
                        adapter.addToStart(message, true)
                    }
                }
            }
        }
    }
}
