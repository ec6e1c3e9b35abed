/*
 * Keeps one ActionCable consumer, keyed by its full connection URI, and rebuilds it whenever that
 * URI changes.
 */
package io.aida.plato

import com.hosopy.actioncable.ActionCable
import com.hosopy.actioncable.Channel
import com.hosopy.actioncable.Consumer
import com.hosopy.actioncable.Subscription
import java.net.URI

/**
 * The app's one ActionCable connection, as the signed-in user of the current level; channels are
 * subscribed and unsubscribed on it. A new user or server address opens a new connection.
 */
class CableClient {
    private var consumer: Consumer? = null
    private var uri: URI? = null

    fun subscribe(channel: Channel): Subscription {
        val level = AppContext.currentLevel()
        // The uid and token come from the current level's stored session, so signing in as someone
        // else gives a different URI.
        val uri = URI(AppContext.socketUrl() + "?uid=" + AppSession.getUserId(Plato.instance, level) + "&token=" + AppSession.getToken(Plato.instance, level))
        if (uri != this.uri) {
            // The old connection is disconnected before the new consumer replaces it, and
            // subscriptions made on it are not carried over.
            consumer?.disconnect()
            consumer = ActionCable.createConsumer(uri, Consumer.Options().apply { reconnection = true })
            this.uri = uri
        }
        val subscription = consumer!!.subscriptions.create(channel)
        // connect is called on every subscribe, after the channel's subscription has been created
        // on the consumer.
        consumer!!.connect()
        return subscription
    }

    fun unsubscribe(subscription: Subscription?) {
        consumer?.subscriptions?.remove(subscription)
    }
}
