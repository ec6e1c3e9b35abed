package io.aida.plato.activities.chats

/** Posted on the event bus when a conversation's screen closes. */
class ConversationEvent(val conversationId: String)
