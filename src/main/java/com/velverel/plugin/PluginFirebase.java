/*
 * Forwards game analytics commands to Firebase Analytics as events or user properties, and on the
 * activity's Create step also sets up Firebase Dynamic Links and Cloud Messaging. Command 5 parks
 * a request code in curRequestCode, and the next command 3 logs its event and then answers that
 * parked code. Event names either come from the switch below or are renamed through two parallel
 * string arrays, then handed to the shared logEvent helper. The analytics instance exists only
 * after onLifeCycle has handled Create, so that step must come before any event command.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFirebase implements InterfacePlugin {

    private Activity mContext = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds the request code parked by command 5; -1 means none is waiting, and command 3 sends
     * its reply to this code and resets it to -1.
     */
    private int curRequestCode = -1;

    private String mRefreshedToken;

    public PluginFirebase() {
        mContext = PluginUtils.getInstance().getMainActivity();
    }


    @Override
    public void sendCommand(final int requestCode, int command, JSONObject args) {
        // Command 3 carries an event as "ctype" plus a "params" object; any JSONException aborts
        // only the event, since the reply below runs either way.
        if (command == 3) {
            try {
                String ctype = args.getString("ctype");
                JSONObject finalParam = args.getJSONObject("params");
                Bundle bundle = new Bundle();

                // Known ctypes get a fixed event name and a hand-built bundle; any other ctype
                // goes to the renaming table in the default branch.
                switch (ctype) {
                    case "baseachieved":
                        bundle.putString("level", finalParam.optString("level"));
                        /** =======官方关卡进度======  */
                        mFirebaseAnalytics.logEvent("level_up", bundle);
                        break;

                    case "ggregistration":
                    case "fbregistration":
                    case "wcregistration":
                    case "c47registration":
                        // The event name is the ctype with a "GP_" prefix, and the ctype itself is
                        // the bundle key, e.g. "fbregistration" with pf "google" logs
                        // "GP_fbregistration" holding fbregistration=google.
                        String eventName = String.format("%s%s", "GP_", ctype);
                        final String registerPlatform = finalParam.optString("pf");
                        bundle.putString(ctype, registerPlatform);
                        /** ======官方注册的上报===== */
                        mFirebaseAnalytics.logEvent(eventName, bundle);
                        break;

                    case "tutorial":
                        bundle.putString("content", finalParam.optString("gid"));
                        /** ======官方引导上报===== */
                        mFirebaseAnalytics.logEvent("tutorial_complete", bundle);
                        break;

                    case "prebuy":
                        bundle.putString("item_id", finalParam.optString("itemId"));
                        bundle.putString("currency", finalParam.optString("currency"));
                        bundle.putString("price", finalParam.optString("price"));
                        /** =======官方开始支付上报======= **/
                        mFirebaseAnalytics.logEvent("begin_checkout", bundle);
                        break;

                    case "overbuy":
                        // getInt throws when "success" is absent or not numeric, which skips the
                        // event; any value other than 1 also logs nothing.
                        if (1 == finalParam.getInt("success")) {
                            bundle.putString("item_id", finalParam.optString("itemId"));
                            bundle.putString("currency", finalParam.optString("currency"));
                            bundle.putString("price", finalParam.optString("price"));
                            /** ======支付成功==== **/
                            mFirebaseAnalytics.logEvent("earn_virtual_currency", bundle);
                        }
                        break;
                    default:
                        // The two arrays are matched by position, so an entry added to one needs
                        // its partner at the same index in the other, e.g. "dailypoints" at index
                        // 5 becomes "GP_custom_350dailytask".
                        String[] ctypes = "register,login,userinfo,dayretention,onlinereward,dailypoints,goldnums".split(",");
                        String[] ctypesMap = "register,GP_custom_loginloading,GP_custom_active,dayretention,GP_custom_3onlinereward,GP_custom_350dailytask,Kgoldnumber".split(",");
                        int index = StaticUtil.indexOfObject(ctypes, ctype);
                        if (-1 != index) {
                            ctype = ctypesMap[index];
                        }
                        // Index 0 ("register") logs nothing, indices 2, 3 and 6 get special
                        // handlers, and every other index, including -1 for an unknown ctype that
                        // keeps its own name, is logged as a plain event.
                        switch (index) {
                            case 0:
                                break;
                            case 2:
                                setUserProperty(finalParam);
                                break;
                            case 3:
                                statRetention(finalParam);
                                break;
                            case 6:
                                statGoldNums(finalParam);
                                break;
                            default:
                                logEvent(finalParam, ctype);
                        }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Answers with status 0 even when parsing failed, and uses the parked code instead of
            // this call's requestCode.
            PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
            curRequestCode = -1;
            return;
        }

        if (command == 5) {
            // Only one parked request is kept: while one is waiting, a new command 5 is answered
            // at once with status 2 and not stored.
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
            } else {
                curRequestCode = requestCode;
            }
        }
    }

    @Override
    public void setDebugMode(boolean enabled) {
    }

    @Override
    public int getPluginFunc() {
        return 40;
    }

    @Override
    public String getPluginInfo() {
        return "PluginFirebase";
    }

    @Override
    public void changeConfigs(JSONObject configs) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle data) {
        switch (lifeCycle) {
            case Create:
                // Must be set here before any command 3 arrives, since every event path
                // dereferences it.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

                // Dynamic Link
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(mContext.getIntent())
                        .addOnSuccessListener(mContext, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                Uri deepLink = null;
                                // A null result means the launching intent carried no dynamic
                                // link, so nothing is opened.
                                if (pendingDynamicLinkData == null) {
                                    MoYuLog.i("getInvitation: no data");
                                    return;
                                }

                                // Get deep link from result and open it
                                if (pendingDynamicLinkData != null) {
                                    // The link is reopened as a plain VIEW intent, so whichever
                                    // activity handles that URI receives it.
                                    deepLink = pendingDynamicLinkData.getLink();
                                    Intent intentPostOp = new Intent();
                                    intentPostOp.setAction(Intent.ACTION_VIEW);
                                    intentPostOp.setData(deepLink);
                                    mContext.startActivity(intentPostOp);
                                }
                            }
                        })
                        .addOnFailureListener(mContext, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                MoYuLog.i("getDynamicLink:onFailure");
                            }
                        });

                // FireBase Push
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(mContext, new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String token) {
                                mRefreshedToken = token;
                                // Hands the token, once the task has it, to the shared device
                                // info under the key "fireBaseToken".
                                VelverelActivity.setDeviceInfo("fireBaseToken",token);
                                MoYuLog.i("FCM----" + mRefreshedToken);
                            }
                        });
                // Lets Messaging create and refresh its token automatically from now on.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                break;
        }
    }

    /**
     * Copies every key of args into the bundle as a string via optString, so numbers and booleans
     * arrive in their text form, e.g. {"level":5} gives level="5".
     */
    private void logEvent(JSONObject args, String ctype) {
        Bundle bundle = new Bundle();

        Iterator<String> it = args.keys();
        while (it.hasNext()) {
            String key = it.next();
            bundle.putString(key, args.optString(key));
        }

        mFirebaseAnalytics.logEvent(ctype, bundle);
    }

    /**
     * If "uid" is missing, getString throws before either call, so neither the property nor the
     * GP_custom_active event is sent.
     */
    public void setUserProperty(JSONObject finalParams) {
        try {
            mFirebaseAnalytics.setUserProperty("uid", finalParams.getString("uid"));
            logEvent(finalParams, "GP_custom_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The gold value becomes part of the event name, e.g. gold "5" logs "GP_custom_5Kgoldnumber";
     * the mapped name from sendCommand is not used here.
     */
    public void statGoldNums(JSONObject finalParams) {
        String gold = finalParams.optString("gold");
        String eventName = String.format("%s%s%s", "GP_custom_", gold, "Kgoldnumber");
        logEvent(finalParams, eventName);
    }

    /**
     * The day count becomes part of the event name, e.g. day "7" logs "GP_custom_7dayretention"; a
     * missing "day" gives "GP_custom_dayretention".
     */
    public void statRetention(JSONObject finalParams) {
        String days = finalParams.optString("day");
        String eventName = String.format("%s%s%s", "GP_custom_", days, "dayretention");
        logEvent(finalParams, eventName);
    }
}
