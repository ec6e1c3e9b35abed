// Stand-in for Play services' Tasks: makes finished Tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        // The result argument is dropped here, while the library's Task keeps it for getResult.
        return new Task<>(null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(e);
    }
}
