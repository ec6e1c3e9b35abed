package io.aida.plato.components.events

/** Posted on the event bus when an item changes; screens showing items reload. */
class ItemEvent(val data: String? = null)
