// Stand-in for Firebase Database's DataSnapshot: an immutable value read at one location of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** The value: Map (key order), String, Long, Double, Boolean or null. */
    public Object getValue() {
        // A map whose keys are integers stays a Map here, while the library returns a List when
        // such keys look like array indices.
        return value instanceof Map ? Collections.unmodifiableMap((Map<?, ?>) value) : value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return children;
    }
}
