// Stand-in for Firebase Database's DatabaseReference: a path into the in-memory tree; writes it and registers
// value/child listeners there.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    final List<String> path;
    private final Repo repo;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
        this.repo = !path.isEmpty() && path.get(0).equals(".info") ? database.info : database.data;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Keys are not checked here, while the library throws DatabaseException for keys containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(split(pathString));
        return new DatabaseReference(database, keys);
    }

    /** Writes a Map, String, Number, Boolean or null (which removes the location). */
    public Task<Void> setValue(Object value) {
        // A path under ".info" is written here too, while the library throws DatabaseException for
        // writes there.
        repo.set(path, value);
        return Tasks.forResult(null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.listen(this, listener, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unlisten(path, listener);
    }
}
