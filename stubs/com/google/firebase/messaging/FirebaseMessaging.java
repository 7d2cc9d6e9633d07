// Stand-in for Firebase Cloud Messaging (a service these machines can't reach): this install's
// registration token is made once, at random.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Task<String> token = new Task<>();
    private boolean autoInitEnabled;

    private FirebaseMessaging() {
        token.setResult(UUID.randomUUID().toString());
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return token;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
