/*
 * Runs under Robolectric with a local payment server and one in-app product set up. It then drives
 * every plug-in through the static calls of PluginUtils, as the game would. Finally it lets the
 * main looper run for a simulated second so that queued answers can arrive.
 */
package com.velverel.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.velverel.lib.VelverelActivity;
import com.velverel.server.PaymentServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, not part of the test run: the game's part. It starts VelverelActivity,
 * sets the listener, sends one command to each plug-in and prints every answer and event.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        PaymentServer server = new PaymentServer();
        // This product id must match the one listed in the products config sent to func 9 below.
        BillingClient.addProduct("idle.gem1", BillingClient.ProductType.INAPP, "$0.99");

        // The listener is set before the activity is built, so nothing sent during onCreate is
        // lost.
        VelverelActivity.setGameListener(new VelverelActivity.GameListener() {
            @Override
            public void onPluginResult(int requestCode, int code, String result) {
                System.out.println("answer: request " + requestCode + ", code " + code + ", " + result);
            }

            @Override
            public void onEvent(int type, int code, String data) {
                System.out.println("event: type " + type + ", code " + code + ", " + data);
            }
        });
        Robolectric.buildActivity(VelverelActivity.class).setup();

        PluginUtils.sendCommand(26, 1, 3, "{\"ctype\":\"baseachieved\",\"params\":{\"level\":\"2\"}}");
        // Command 5 to func 40 is held until a later command answers it, as FirebasePluginTest
        // checks.
        PluginUtils.sendCommand(40, 2, 5, null);
        PluginUtils.sendCommand(40, 3, 3, "{\"ctype\":\"login\",\"params\":{}}");
        PluginUtils.sendCommand(8, 4, 3, "{\"ctype\":\"userinfo\",\"params\":{\"uid\":\"u1\",\"sid\":\"s1\",\"channel\":\"device\",\"level\":1}}");
        // The configs are sent before the command to func 9, so the plug-in already has the
        // server's URLs when that command runs.
        PluginUtils.changeConfigs(9, "{\"secret\":\"s\",\"verifyUrl\":\"" + server.getVerifyUrl() + "\",\"generateUrl\":\""
                + server.getGenerateUrl() + "\",\"products\":[\"idle.gem1\"],\"clientId\":1}");
        PluginUtils.sendCommand(9, 5, 3, null);

        // Advancing the main looper's clock by one second lets posted callbacks run, including
        // HTTP results that have been handed back to the main looper by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("device info: " + VelverelActivity.getDeviceInfo());
        server.stop();
    }
}
