/*
 * Keeps one process-wide host that the activity fills with plug-ins and the game drives through
 * static calls. Commands and config changes arrive as JSON text, are parsed here, and go to the
 * plug-in with that func. Unknown funcs and bad JSON are logged and dropped, and the game gets no
 * answer. Plug-ins answer through onPluginResultAsync, which hands the answer to Cocos2dxHelper to
 * run the activity's sendResult.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.helper.MoYuLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-ins' host: it holds the main activity and the plug-ins, keyed by their func, carries the
 * game's commands to them and their answers back to the game.
 */
public class PluginUtils {
    private static final PluginUtils instance = new PluginUtils();

    private Activity mainActivity;
    /**
     * Insertion order is kept, so life-cycle steps and unclaimed results reach plug-ins in the
     * order they were added.
     */
    private final Map<Integer, InterfacePlugin> plugins = new LinkedHashMap<>();
    /** Request codes of activity results that go to one plug-in alone. */
    private final Map<Integer, InterfacePlugin> requestCodes = new HashMap<>();

    public static PluginUtils getInstance() {
        return instance;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * A new main activity starts with no plug-ins; it adds its own.
     */
    public void setMainActivity(Activity activity) {
        mainActivity = activity;
        // Both maps are emptied so a rebuilt activity keeps no plug-ins or request codes bound to
        // the old one.
        plugins.clear();
        requestCodes.clear();
    }

    public void addPlugin(InterfacePlugin plugin) {
        // A second plug-in with the same func replaces the first but keeps its place in the order.
        plugins.put(plugin.getPluginFunc(), plugin);
    }

    public InterfacePlugin getPlugin(int func) {
        return plugins.get(func);
    }

    public int registerRequestCode(InterfacePlugin plugin, int requestCode) {
        // Registering the same code again moves it to the new plug-in, and codes stay until the
        // next setMainActivity.
        requestCodes.put(requestCode, plugin);
        return requestCode;
    }

    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle data) {
        for (InterfacePlugin plugin : plugins.values()) {
            plugin.onLifeCycle(lifeCycle, data);
        }
    }

    /**
     * A registered request code goes to its plug-in alone; any other goes to every plug-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InterfacePlugin owner = requestCodes.get(requestCode);
        if (owner != null) {
            owner.onActivityResult(requestCode, resultCode, data);
            return;
        }
        for (InterfacePlugin plugin : plugins.values()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The game's command to the plug-in func; params are JSON text, and empty or null gives null.
     */
    public static void sendCommand(int func, int requestCode, int command, String params) {
        InterfacePlugin plugin = instance.getPlugin(func);
        if (plugin == null) {
            MoYuLog.i("sendCommand: no plugin " + func);
            return;
        }
        try {
            plugin.sendCommand(requestCode, command, toJson(params));
        } catch (JSONException e) {
            MoYuLog.e("sendCommand: bad params " + params, e);
        }
    }

    public static void changeConfigs(int func, String configs) {
        InterfacePlugin plugin = instance.getPlugin(func);
        if (plugin == null) {
            MoYuLog.i("changeConfigs: no plugin " + func);
            return;
        }
        try {
            plugin.changeConfigs(toJson(configs));
        } catch (JSONException e) {
            MoYuLog.e("changeConfigs: bad configs " + configs, e);
        }
    }

    private static JSONObject toJson(String text) throws JSONException {
        // Turns "" or null into null and parses anything else as an object, so "[]" or "abc"
        // throws and the caller logs it.
        return text == null || text.isEmpty() ? null : new JSONObject(text);
    }

    /**
     * A plug-in's answer. A negative request code has no caller and is dropped; any other answer
     * reaches the game on its own thread.
     */
    public static void onPluginResultAsync(final int requestCode, final int code, final String result) {
        // Zero counts as a real request code; only values below it are dropped.
        if (requestCode < 0) {
            return;
        }
        Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
            @Override
            public void run() {
                VelverelActivity.sendResult(requestCode, code, result);
            }
        }, false);
    }
}
