// Stand-in for the ActionCable client's Subscription: holds the channel identifier and the five callbacks.
package com.hosopy.actioncable;

import com.google.gson.JsonElement;

/**
 * Unlike the library's Subscription, this stub has no perform method, so it cannot send actions to
 * the channel.
 */
public class Subscription {
    public interface ConnectedCallback { void call(); }
    public interface RejectedCallback { void call(); }
    public interface ReceivedCallback { void call(JsonElement data); }
    public interface DisconnectedCallback { void call(); }
    public interface FailedCallback { void call(ActionCableException e); }

    private final String identifier;
    ConnectedCallback onConnected;
    RejectedCallback onRejected;
    ReceivedCallback onReceived;
    DisconnectedCallback onDisconnected;
    FailedCallback onFailed;

    Subscription(Channel channel) {
        this.identifier = channel.toIdentifier();
    }

    public String getIdentifier() {
        return identifier;
    }

    public Subscription onConnected(ConnectedCallback callback) { onConnected = callback; return this; }
    public Subscription onRejected(RejectedCallback callback) { onRejected = callback; return this; }
    public Subscription onReceived(ReceivedCallback callback) { onReceived = callback; return this; }
    public Subscription onDisconnected(DisconnectedCallback callback) { onDisconnected = callback; return this; }
    public Subscription onFailed(FailedCallback callback) { onFailed = callback; return this; }
}
