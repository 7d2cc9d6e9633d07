/*
 * Writes info and error lines under one fixed tag, while d takes the caller's tag and joins func
 * and message with a colon.
 */
package com.velverel.plugin.helper;

import android.util.Log;

/**
 * The plug-ins' log, over android.util.Log.
 */
public class MoYuLog {
    private static final String TAG = "MoYuLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

    public static void d(String tag, String func, String msg) {
        Log.d(tag, func + ": " + msg);
    }
}
