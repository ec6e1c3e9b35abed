// Stand-in for the ActionCable client's Consumer: one Java-WebSocket connection speaking the ActionCable JSON protocol
// (welcome, ping, confirm/reject_subscription, message; subscribe/unsubscribe/message commands), reconnecting when asked;
// callbacks run on the Android main looper.
package com.hosopy.actioncable;

import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.util.ArrayList;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class Consumer {
    public static class Options {
        public boolean reconnection = false;
        public int reconnectionMaxAttempts = 30;
        /** Seconds between a lost connection and the next try. */
        public int reconnectionDelay = 3;
    }

    private final URI uri;
    private final Options options;
    private final Subscriptions subscriptions = new Subscriptions(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable reopen = this::open;
    private volatile WebSocketClient socket;
    private volatile boolean welcomed;
    private boolean stopped = true;
    private int attempts;

    Consumer(URI uri, Options options) {
        this.uri = uri;
        this.options = options == null ? new Options() : options;
    }

    public Subscriptions getSubscriptions() {
        return subscriptions;
    }

    public void connect() {
        stopped = false;
        attempts = 0;
        open();
    }

    public void disconnect() {
        stopped = true;
        main.removeCallbacks(reopen);
        WebSocketClient s = socket;
        socket = null;
        if (s != null) s.close();
    }

    private void open() {
        WebSocketClient old = socket;
        if (stopped || (old != null && !old.isClosed())) return;
        welcomed = false;
        WebSocketClient s = new WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake handshake) { if (socket != this) close(); }
            @Override public void onMessage(String text) { main.post(() -> { if (socket == this) handle(text); }); }
            @Override public void onClose(int code, String reason, boolean remote) { main.post(() -> { if (socket == this) closed(); }); }
            @Override public void onError(Exception e) {
                main.post(() -> {
                    if (socket != this) return;
                    ActionCableException error = new ActionCableException(e);
                    for (Subscription sub : new ArrayList<>(subscriptions.list)) if (sub.onFailed != null) sub.onFailed.call(error);
                });
            }
        };
        socket = s;
        s.connect();
    }

    private void closed() {
        welcomed = false;
        for (Subscription sub : new ArrayList<>(subscriptions.list)) if (sub.onDisconnected != null) sub.onDisconnected.call();
        if (!stopped && options.reconnection && attempts++ < options.reconnectionMaxAttempts) {
            // Waits the same reconnectionDelay before every retry, while the library backs off,
            // growing the delay up to its reconnectionDelayMax.
            main.postDelayed(reopen, options.reconnectionDelay * 1000L);
        }
    }

    private void handle(String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = msg.has("type") && msg.get("type").isJsonPrimitive() ? msg.get("type").getAsString() : null;
        String identifier = msg.has("identifier") ? msg.get("identifier").getAsString() : null;
        if ("welcome".equals(type)) {
            welcomed = true;
            attempts = 0;
            for (Subscription sub : subscriptions.list) send("subscribe", sub.getIdentifier(), null);
        } else if ("confirm_subscription".equals(type)) {
            for (Subscription sub : subscriptions.find(identifier)) if (sub.onConnected != null) sub.onConnected.call();
        } else if ("reject_subscription".equals(type)) {
            for (Subscription sub : subscriptions.find(identifier)) {
                subscriptions.list.remove(sub);
                if (sub.onRejected != null) sub.onRejected.call();
            }
        } else if (type == null && msg.has("message")) {
            for (Subscription sub : subscriptions.find(identifier)) if (sub.onReceived != null) sub.onReceived.call(msg.get("message"));
        }
        // "ping" and anything else need no answer.
    }

    /** Sends a command; before the welcome nothing is sent, since the welcome subscribes every subscription. */
    void send(String command, String identifier, String data) {
        WebSocketClient s = socket;
        if (s == null || !s.isOpen() || !welcomed) return;
        JsonObject json = new JsonObject();
        json.addProperty("command", command);
        json.addProperty("identifier", identifier);
        if (data != null) json.addProperty("data", data);
        s.send(json.toString());
    }
}
