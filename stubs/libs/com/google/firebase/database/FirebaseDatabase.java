// Stand-in for FirebaseDatabase: one in-memory tree per database URL (plus the ".info" tree, whose serverTimeOffset
// starts at 0); references read, write and listen to it.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    final Repo data = new Repo();
    final Repo info = new Repo();

    private FirebaseDatabase() {
        info.set(DatabaseReference.split(".info/serverTimeOffset"), 0L);
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app, String url) {
        return instances.computeIfAbsent(url.replaceAll("/+$", ""), u -> new FirebaseDatabase());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }
}
