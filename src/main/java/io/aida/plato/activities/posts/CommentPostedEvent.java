/*
 * An immutable pair of strings: getData, getContent and payload all return the same JSON, and
 * getType and modelType return the same type name, so either set of names works.
 */
package io.aida.plato.activities.posts;

/**
 * Posted on the event bus when an item changes (a comment, a vote, a profile): data is the item's
 * JSON, type names what it is.
 */
public class CommentPostedEvent {
    private final String data;
    private final String type;

    public CommentPostedEvent(String data, String type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public String getContent() {
        return data;
    }

    public String payload() {
        return data;
    }

    public String getType() {
        return type;
    }

    public String modelType() {
        return type;
    }
}
