// Stand-in for Firebase Analytics (a service these machines can't reach): records each event and
// user property, in order, in memory. An event is its bundle with its name under "_eventName".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Bundle> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any name is recorded here; Firebase drops events whose names break its rules, such as over
     * 40 characters or a reserved prefix.
     */
    public void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(params);
        event.putString("_eventName", name);
        loggedEvents.add(event);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public List<Bundle> getLoggedEvents() {
        return loggedEvents;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }
}
