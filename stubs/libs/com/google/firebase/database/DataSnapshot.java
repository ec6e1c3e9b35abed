// Stand-in for Firebase Database's DataSnapshot: an immutable value read at one location of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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

    public boolean exists() {
        return value != null;
    }

    /** A copy of the value: Map (key order), String, Long, Double, Boolean or null. */
    public Object getValue() {
        return copy(value);
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, Repo.valueAt(value, child.path.subList(ref.path.size(), child.path.size())));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return children;
    }

    /** Like Firebase, a map whose keys are mostly-filled indexes 0..n comes back as a List. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        long max = -1;
        boolean array = true;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Long index = Repo.asIndex((String) e.getKey());
            if (index == null || index < 0) array = false;
            else max = Math.max(max, index);
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        if (!array || max >= 2L * map.size()) return map;
        List<Object> list = new ArrayList<>(Collections.nCopies((int) max + 1, null));
        for (Map.Entry<String, Object> e : map.entrySet()) list.set(Integer.parseInt(e.getKey()), e.getValue());
        return list;
    }
}
