/*
 * Implementing onSuccess alone is enough, since both failure methods default to doing nothing
 * beyond handing on.
 */
package io.aida.plato.data;

import java.util.List;

/**
 * Result of an asynchronous load. Failures arrive through onError, which hands on to onFailure, so a
 * caller overrides whichever of the two it names.
 */
public interface DataCallback<T> {
    void onSuccess(T data);

    default void onError(List<String> errors) {
        onFailure(errors);
    }

    default void onFailure(List<String> errors) {
    }
}
