// Stand-in for the ActionCable client's ActionCableException: wraps a socket failure.
package com.hosopy.actioncable;

public class ActionCableException extends Exception {
    public ActionCableException(Exception cause) {
        super(cause);
    }
}
