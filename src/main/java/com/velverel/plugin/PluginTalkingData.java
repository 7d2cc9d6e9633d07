/*
 * Forwards game analytics commands to the TalkingData SDK and ties the SDK's start, resume and
 * pause to the main activity's lifecycle. The constructor reads the app and channel ids from
 * resources, and the Create step initialises the SDK once. Command 3 either logs a custom event
 * named by "ctype" or, for "userinfo", builds an account profile and reports login, with a
 * per-server-and-user marker file deciding whether a registration is reported first. The uid from
 * that profile is kept for later level-pass reports.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.idleadventure.superherowars.R;
import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataProfileType;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {
    private static final String TAG_TALKING_DATA = "PluginTalkingData";
    /**
     * Guards PluginTalkingDataInit so that a repeated Create does not initialise the SDK twice.
     */
    private boolean inited = false;
    private TalkingDataProfile mAccount = null;
    private int curRequestCode = -1;

    private Activity mContext = null;
    private String appId;
    private String channelId;
    private String _myUid;
    private Handler _handler = null;
    /**
     * The handler runs on the main activity's looper, so the delayed OAID task below runs on the
     * UI thread.
     */
    public PluginTalkingData() {
        mContext = PluginUtils.getInstance().getMainActivity();
        appId = mContext.getResources().getString(R.string.talking_data_app_id);
        channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
        _handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());
    }

    @Override
    public void sendCommand(int requestCode, int command, JSONObject params) {
        // Only command 3 is handled: "register" (index 0) is ignored, "userinfo" builds the
        // profile, and any other ctype becomes an event of that name.
        if (command == 3) {
            try {
                String ctype = params.getString("ctype");
                String[] ctypes = "register,userinfo".split(",");
                int index = StaticUtil.indexOfObject(ctypes, ctype);

                JSONObject finalParams = params.getJSONObject("params");
                if(index == -1){
                    onEvent(finalParams, ctype);
                } else if(index == 1) {
                    setUserInfos(finalParams);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void PluginTalkingDataInit() {
        if (!inited) {
            inited = true;
            TalkingDataSDK.init(mContext, appId, channelId, "INNER_ANDROID");
            TalkingDataSDK.setReportUncaughtExceptions(true);

            // Asks the SDK for the OAID 30 seconds after init.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TalkingDataSDK.getOAID(mContext);
                }
            }, 30 * 1000);
        }
    }

    /**
     * uid and sid fall back to empty strings when absent, while uname is only set when the key
     * exists.
     */
    public void setUserInfos(JSONObject finalParams) {
        String uid = null;
        String sid = null;
        String uname = null;
        String channel = "type7";
        int level = 0;
        try {
            uid = finalParams.optString("uid");
            sid = finalParams.optString("sid");
            if (finalParams.has("uname")) {
                uname = finalParams.optString("uname");
            }
            // getString throws when "channel" is missing, leaving channel as "type7" (mapped to
            // TYPE4 below) and also skipping the level read, so level stays 0.
            channel = finalParams.getString("channel");
            level = finalParams.getInt("level");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The profile is built anew on each call, so that a switched account or a new level is
        // reported with its own name, server, level and type.
        TalkingDataProfile profile = TalkingDataProfile.createProfile();
        if(null != uname) {
            profile.setName(uname);
        }
        profile.setProperty1(sid);
        profile.setProperty2(level);
        mAccount = profile;
        TalkingDataProfileType type;
        // Login channels map to TalkingData profile types; any unlisted channel, including the
        // "type7" fallback, gets TYPE4.
        switch (channel) {
            case "device":
                type = TalkingDataProfileType.ANONYMOUS;
                break;
            case "email":
                type = TalkingDataProfileType.TYPE5;
                break;
            case "facebook":
                type = TalkingDataProfileType.TYPE1;
                break;
            case "google":
                type = TalkingDataProfileType.TYPE3;
                break;
            case "gamecenter":
                type = TalkingDataProfileType.TYPE2;
                break;
            default:
                type = TalkingDataProfileType.TYPE4;
                break;
        }
        profile.setType(type);
        _myUid = uid;

        // A marker file per server and user decides whether the registration is reported
        String filename = sid + "_" + uid + ".txt";
        String dirname = Cocos2dxHelper.getCocos2dxWritablePath() + File.separator + filename;
        File file = new File(dirname);
        // Example: sid "3" and uid "1001" check "3_1001.txt"; if the file cannot be written,
        // onRegister is still sent now and again on the next call, since the file stays absent.
        if (false == file.exists()) {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(file);
                writer.print("REG");
                writer.close();
                writer = null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            TalkingDataSDK.onRegister(uid,mAccount, "");
        }
        // Login is reported on every call, after any registration.
        TalkingDataSDK.onLogin(uid, mAccount);
    }

    /**
     * Sends "RewardB" with the reward amount as event value and the reason in the map; a missing
     * key throws and nothing is sent.
     */
    public void onReward(JSONObject finalParams) {
        try {
            double reward = finalParams.getDouble("number");
            String reason = finalParams.getString("reason");
            Map<String, Object> map = new HashMap<>();
            map.put("reason", reason);
            TalkingDataSDK.onEvent(mContext,"RewardB", reward, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "PurchaseB" with the price as event value and the item name and count in the map.
     */
    public void onPurchase(JSONObject finalParams) {
        try {
            String item = finalParams.getString("item");
            int itemNumber = finalParams.getInt("itemNumber");
            double itemPrice = finalParams.getDouble("itemPrice");

            Map<String, Object> map = new HashMap<>();
            map.put("item", item);
            map.put("itemNumber", itemNumber);
            TalkingDataSDK.onEvent(mContext,"PurchaseB", itemPrice, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "CostB" with the item count as event value and only the item name in the map.
     */
    public void onUse(JSONObject finalParams) {
        try {
            String item = finalParams.getString("item");
            int itemNumber = finalParams.getInt("itemNumber");
            Map<String, Object> map = new HashMap<>();
            map.put("item", item);
            TalkingDataSDK.onEvent(mContext,"CostB", itemNumber, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "Completed" task type reports anything: a level pass for the uid kept by
     * setUserInfos, which is null until that has run.
     */
    public void onGameTask(JSONObject finalParams) {
        try {
            String type = finalParams.getString("taskType");
            switch (type) {
                case "Completed":
                    TalkingDataSDK.onLevelPass(_myUid, finalParams.optString("missionId"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are copied as their JSON types, not converted to strings, and a "number" key stays in
     * the map as well as becoming the event value.
     */
    public void onEvent(JSONObject finalParams, String ctype) {
        Map<String, Object> map = null;
        try {
            map = new HashMap<>();
            Iterator<String> it = finalParams.keys();
            while (it.hasNext()) {
                String key = it.next();
                map.put(key, finalParams.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != ctype) {
            double eventValue = 0;
            // Without a "number" key the event value is 0; a non-numeric "number" gives NaN from
            // optDouble.
            if (finalParams.has("number")) {
                eventValue = finalParams.optDouble("number");
            }
            TalkingDataSDK.onEvent(mContext, ctype, eventValue, map);
        }
    }

    @Override
    public void setDebugMode(boolean enabled) {
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public String getPluginInfo() {
        return TAG_TALKING_DATA;
    }

    @Override
    public void changeConfigs(JSONObject configs) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle data) {
        // Create starts the SDK; Resume and Pause are passed through so it can track sessions, and
        // other lifecycle steps are ignored.
        switch (lifeCycle) {
            case Create:
                PluginTalkingDataInit();
                MoYuLog.i("PluginTalkingDataInit");
                break;

            case Resume:
                TalkingDataSDK.onResume(mContext);
                MoYuLog.i("TalkingDataGA.onResume(mContext);");
                break;

            case Pause:
                TalkingDataSDK.onPause(mContext);
                MoYuLog.i("TalkingDataGA.onPause(mContext);");
                break;
        }
    }

}
