// Stand-in for FirebaseAuth: one auth state per app; signInWithCustomToken signs in as the "uid" claim of the
// custom token (a JWT; its signature is not checked here) and fails for a token without one.
package com.google.firebase.auth;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app.getName(), name -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        String uid;
        try {
            String[] parts = token.split("\\.");
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            uid = JsonParser.parseString(payload).getAsJsonObject().get("uid").getAsString();
        } catch (RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect", e));
        }
        FirebaseUser user = new FirebaseUser(uid);
        // The current user is set at once, before the returned task's listeners run, while the
        // library sets it only once sign-in completes.
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
