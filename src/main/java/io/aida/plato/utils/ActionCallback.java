/*
 * Each default calls the next, running from execute through onAction and call to an empty
 * onAllowed, so overriding any one of these names makes execute reach it.
 */
package io.aida.plato.utils;

/**
 * An action run once access is granted. Runners call execute; a caller overrides whichever of the
 * names it uses.
 */
public interface ActionCallback {
    default void execute() {
        onAction();
    }

    default void onAction() {
        call();
    }

    default void call() {
        onAllowed();
    }

    default void onAllowed() {
    }
}
