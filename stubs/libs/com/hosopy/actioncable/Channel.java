// Stand-in for the ActionCable client's Channel: a channel name plus params, serialised as the subscription identifier.
package com.hosopy.actioncable;

import com.google.gson.JsonObject;

public class Channel {
    private final JsonObject params = new JsonObject();

    public Channel(String channel) {
        params.addProperty("channel", channel);
    }

    public void addParam(String key, String value) {
        params.addProperty(key, value);
    }

    String toIdentifier() {
        return params.toString();
    }
}
