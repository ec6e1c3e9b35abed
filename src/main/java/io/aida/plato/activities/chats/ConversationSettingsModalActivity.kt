/*
 * A modal that shows only a header, titled from the conversation JSON in the "conversation" extra,
 * above an empty fragment.
 */
package io.aida.plato.activities.chats

import androidx.fragment.app.Fragment
import io.aida.plato.AppSession
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.models.Conversation
import io.aida.plato.utils.json.JsonParser

/** A conversation's settings in their plainest form: the conversation it is given, by its title. */
class ConversationSettingsModalActivity : ModalActivity() {
    override fun createFragment() = Fragment()

    override fun initData() {
        super.initData()
        val conversation = Conversation(JsonParser.parse(intent.getStringExtra("conversation")!!))
        // getTitle receives the signed-in user's id for this level, which is null when no user is
        // stored.
        setHeaderTitle(conversation.getTitle(AppSession.getUserId(this, appContext)))
    }
}
