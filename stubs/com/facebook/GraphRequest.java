// Stand-in for the Facebook SDK's GraphRequest and the Graph server behind it: an in-memory set of
// user profiles (JSON objects, each with the ids of the user's friends under "friends") that the
// stand-in's caller fills. Answers come on the main thread after a short round trip.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public static final long ROUND_TRIP_MILLIS = 100;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Map<String, JSONObject> profiles = new HashMap<>();

    private final AccessToken token;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback meCallback,
                         GraphJSONArrayCallback friendsCallback) {
        this.token = token;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    /** Adds or replaces a user's profile on the Graph server, under its "id". */
    public static void putProfile(JSONObject profile) {
        profiles.put(profile.optString("id"), profile);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).postDelayed(this::execute, ROUND_TRIP_MILLIS);
    }

    private void execute() {
        // The token's permissions are never checked here; the real Graph API lists friends only
        // when user_friends was granted, and then only friends who also use the app.
        JSONObject me = token == null ? null : profiles.get(token.getUserId());
        GraphResponse response = new GraphResponse(me == null ? new FacebookException("no such user") : null);
        if (meCallback != null) {
            meCallback.onCompleted(me == null ? null : fieldsOf(me), response);
            return;
        }
        JSONArray friends = null;
        if (me != null) {
            friends = new JSONArray();
            JSONArray ids = me.optJSONArray("friends");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject friend = profiles.get(ids.optString(i));
                if (friend != null) {
                    friends.put(fieldsOf(friend));
                }
            }
        }
        friendsCallback.onCompleted(friends, response);
    }

    /** Only the asked "fields" that the profile has. */
    private JSONObject fieldsOf(JSONObject profile) {
        JSONObject result = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                if (profile.has(field)) {
                    result.put(field, profile.get(field));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
