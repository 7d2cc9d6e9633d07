// Stand-in for Firebase Cloud Messaging (a service these machines can't reach): this install's
// registration token is made once, at random, and each getToken() hands it back later, on the main
// thread, as the service's answer would come.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();
    private boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(token));
        return task;
    }

    /**
     * The flag is only stored here; Firebase Messaging uses it to decide whether a token is made
     * automatically at app start.
     */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
