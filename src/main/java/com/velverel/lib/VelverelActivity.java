/*
 * Serves as the game's entry activity. On create it points the plug-in host at itself, adds four
 * plug-ins, and then forwards create, resume, pause and activity results to them. Answers and
 * events travel the other way through the static sendResult and sendEvent methods to a single
 * static listener. The game must set that listener before answers arrive, or they are dropped.
 * Device info is one shared JSON object that plug-ins fill and the game reads back as text.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.PluginFacebook;
import com.velverel.plugin.PluginFirebase;
import com.velverel.plugin.PluginTalkingData;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWallet;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's main activity: it starts the plug-ins and passes them its life cycle and results.
 */
public class VelverelActivity extends Activity {

    /**
     * The game's side: the plug-ins' answers and the events to the game.
     */
    public interface GameListener {
        void onPluginResult(int requestCode, int code, String result);

        void onEvent(int type, int code, String data);
    }

    /**
     * The listener is static, so one listener serves every activity instance, and setting a new
     * one replaces the old.
     */
    private static GameListener gameListener;
    private static final JSONObject deviceInfo = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plug-ins read the main activity while they are built.
        PluginUtils utils = PluginUtils.getInstance();
        // setMainActivity also clears plug-ins left over from an earlier activity, so it must run
        // before the addPlugin calls below.
        utils.setMainActivity(this);
        Cocos2dxHelper.init(this);

        utils.addPlugin(new PluginFacebook());
        utils.addPlugin(new PluginFirebase());
        utils.addPlugin(new PluginTalkingData());
        utils.addPlugin(new PluginWallet());
        // This runs only after all four plug-ins are added, so each of them sees Create.
        utils.onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void setGameListener(GameListener listener) {
        gameListener = listener;
    }

    public static void sendResult(int requestCode, int code, String result) {
        // With no listener set, the answer is lost rather than queued.
        if (gameListener != null) {
            gameListener.onPluginResult(requestCode, code, result);
        }
    }

    public static void sendEvent(int type, int code, String data) {
        if (gameListener != null) {
            gameListener.onEvent(type, code, data);
        }
    }

    public static void setDeviceInfo(String key, String value) {
        // The lock is on the object itself because writers and the reader may be on different
        // threads; a repeated key overwrites its earlier value.
        synchronized (deviceInfo) {
            try {
                deviceInfo.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getDeviceInfo() {
        synchronized (deviceInfo) {
            return deviceInfo.toString();
        }
    }
}
