// Stand-in for the TalkingData SDK (an analytics service these machines can't reach, whose package
// no registry serves): records each call it is given, in order, in memory, as its name and
// arguments.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TalkingDataSDK {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static List<String> getCalls() {
        return calls;
    }

    private static void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }

    public static void init(Context context, String appId, String channelId, String custom) {
        record("init", appId, channelId, custom);
    }

    public static void setReportUncaughtExceptions(boolean enabled) {
        record("setReportUncaughtExceptions", enabled);
    }

    /** There is no OAID on this device: null. */
    public static String getOAID(Context context) {
        record("getOAID");
        return null;
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void onRegister(String profileId, TalkingDataProfile profile, String invitationCode) {
        record("onRegister", profileId, profile, invitationCode);
    }

    public static void onLogin(String profileId, TalkingDataProfile profile) {
        record("onLogin", profileId, profile);
    }

    public static void onEvent(Context context, String eventId, double value, Map<String, Object> params) {
        record("onEvent", eventId, value, params == null ? null : new TreeMap<>(params));
    }

    public static void onLevelPass(String profileId, String levelId) {
        record("onLevelPass", profileId, levelId);
    }

    public static void onPlaceOrder(TalkingDataOrder order, String profileId) {
        record("onPlaceOrder", order, profileId);
    }

    public static void onOrderPaySucc(TalkingDataOrder order, String paymentType, String profileId) {
        record("onOrderPaySucc", order, paymentType, profileId);
    }

    public static void onCancelOrder(TalkingDataOrder order) {
        record("onCancelOrder", order);
    }
}
