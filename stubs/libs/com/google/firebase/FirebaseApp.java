// Stand-in for FirebaseApp: a named app instance, made on first use.
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();
    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    /**
     * Never throws here; the library throws IllegalStateException for a name that was not set up
     * with initializeApp.
     */
    public static synchronized FirebaseApp getInstance(String name) {
        return apps.computeIfAbsent(name, FirebaseApp::new);
    }

    public String getName() {
        return name;
    }
}
