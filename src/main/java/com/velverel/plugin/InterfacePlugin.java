/*
 * Lists what the host calls on each plug-in: commands and config changes from the game, activity
 * results, and life-cycle steps. It also includes getPluginFunc, whose number the host uses as the
 * plug-in's key.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plug-in offers the game: its commands and configuration, and the activity's results
 * and life cycle.
 */
public interface InterfacePlugin {
    void sendCommand(int requestCode, int command, JSONObject params);

    void setDebugMode(boolean enabled);

    int getPluginFunc();

    String getPluginInfo();

    void changeConfigs(JSONObject configs);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle data);
}
