// Stand-in part of Firebase Database: the in-memory tree of one database and its listener registrations; each write
// compares old and new values at every listened location and posts value/child events to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {
    /** Firebase's key order: integer keys first, by value, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final class Registration {
        final DatabaseReference ref;
        final Object listener;
        final boolean once;

        Registration(DatabaseReference ref, Object listener, boolean once) {
            this.ref = ref;
            this.listener = listener;
            this.once = once;
        }
    }

    /** Never changed in place: every write builds new maps along its path. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static Long asIndex(String key) {
        try {
            return key.matches("-?(0|[1-9]\\d{0,9})") ? Long.valueOf(Integer.parseInt(key)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        Object old = root;
        root = put(old, path, 0, normalize(value));
        for (Registration r : registrations) fire(r, valueAt(old, r.ref.path), valueAt(root, r.ref.path), false);
    }

    synchronized void listen(DatabaseReference ref, Object listener, boolean once) {
        Registration r = new Registration(ref, listener, once);
        if (!once) registrations.add(r);
        fire(r, null, valueAt(root, ref.path), true);
    }

    synchronized void unlisten(List<String> path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.ref.path.equals(path));
    }

    private void fire(Registration r, Object old, Object now, boolean initial) {
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            if (initial || !Objects.equals(old, now)) post(r, () -> l.onDataChange(new DataSnapshot(r.ref, now)));
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> before = children(old), after = children(now);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) post(r, () -> l.onChildRemoved(new DataSnapshot(r.ref.child(e.getKey()), e.getValue())));
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String p = previous;
            Object was = before.get(e.getKey());
            DataSnapshot snapshot = new DataSnapshot(r.ref.child(e.getKey()), e.getValue());
            if (was == null) post(r, () -> l.onChildAdded(snapshot, p));
            else if (!was.equals(e.getValue())) post(r, () -> l.onChildChanged(snapshot, p));
            previous = e.getKey();
        }
    }

    /** Delivers on the main looper, unless the listener was removed in the meantime. */
    private void post(Registration r, Runnable event) {
        main.post(() -> {
            boolean live;
            synchronized (this) {
                live = r.once || registrations.contains(r);
            }
            if (live) event.run();
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        map.putAll(children(node));
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Maps become sorted maps (empty ones vanish), integral numbers Long, other numbers Double. */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            map.values().removeIf(Objects::isNull);
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Lists and plain objects end up here and throw, while the library converts Lists and
        // bean-style objects into tree values.
        throw new DatabaseException("Cannot store a " + value.getClass().getName());
    }
}
