// Stand-in for the ActionCable client's Subscriptions: the consumer's subscription list; subscribes and unsubscribes over the socket.
package com.hosopy.actioncable;

import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;

public class Subscriptions {
    private final Consumer consumer;
    final List<Subscription> list = new ArrayList<>();

    Subscriptions(Consumer consumer) {
        this.consumer = consumer;
    }

    public Subscription create(Channel channel) {
        Subscription subscription = new Subscription(channel);
        list.add(subscription);
        consumer.send("subscribe", subscription.getIdentifier(), null);
        return subscription;
    }

    public void remove(Subscription subscription) {
        if (subscription != null && list.remove(subscription)) {
            consumer.send("unsubscribe", subscription.getIdentifier(), null);
        }
    }

    /** Subscriptions whose identifier equals the given one as JSON (key order and spacing aside). */
    List<Subscription> find(String identifier) {
        List<Subscription> found = new ArrayList<>();
        if (identifier == null) return found;
        for (Subscription s : list) {
            if (JsonParser.parseString(s.getIdentifier()).equals(JsonParser.parseString(identifier))) found.add(s);
        }
        return found;
    }
}
