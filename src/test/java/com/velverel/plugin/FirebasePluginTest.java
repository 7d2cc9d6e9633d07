/*
 * Drives the Firebase plug-in, func 40, on fresh activities. It covers start-up with a dynamic
 * link, the messaging token landing in device info, a parked command 5, and the stats commands
 * logged to Analytics. Command 5 waits until a later command answers it, and only one such request
 * can wait at a time.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velverel.lib.VelverelActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginTest {

    @Test
    public void startUpOpensTheDeepLinkAndPublishesTheToken() throws Exception {
        // The real target is URL-encoded in the link query parameter; the plug-in decodes it and
        // opens it with ACTION_VIEW.
        Intent launch = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.page.link/?link=https%3A%2F%2Fgame.example%2Finvite%3Fid%3D7"));
        Game game = new Game(launch);
        // Idling lets the link handling that was posted at start-up run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://game.example/invite?id=7"), opened.getData());

        Task<String> asked = FirebaseMessaging.getInstance().getToken();
        // The looper is idled so the token task completes before its result is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = asked.getResult();
        assertFalse(token.isEmpty());
        // The plug-in stores the token in the shared device info under fireBaseToken.
        assertEquals(token, new JSONObject(VelverelActivity.getDeviceInfo()).getString("fireBaseToken"));

        game = new Game();
        shadowOf(Looper.getMainLooper()).idle();
        // A launch with no link opens nothing.
        assertNull(shadowOf(game.activity).getNextStartedActivity());
    }

    @Test
    public void onlyOneRequestIsParked() {
        Game game = new Game();
        PluginUtils.sendCommand(40, 1, 5, null);
        PluginUtils.sendCommand(40, 2, 5, null);
        // The second command 5 is refused with code 2 while request 1 stays parked, so no other
        // answer has arrived.
        assertEquals(2, game.await(2).code);
        assertTrue(game.answers.isEmpty());
    }

    @Test
    public void statsLogTheirEventsAndAnswerTheParkedRequest() {
        Game game = new Game();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(game.activity);
        analytics.getLoggedEvents().clear();
        // Request 1 is parked before the stats run, so the test can see it answered afterwards.
        PluginUtils.sendCommand(40, 1, 5, null);

        String[] commands = {
                "{\"ctype\":\"baseachieved\",\"params\":{\"level\":\"3\"}}",
                "{\"ctype\":\"fbregistration\",\"params\":{\"pf\":\"facebook\"}}",
                "{\"ctype\":\"tutorial\",\"params\":{\"gid\":\"g1\"}}",
                "{\"ctype\":\"prebuy\",\"params\":{\"itemId\":\"gem\",\"currency\":\"USD\",\"price\":\"0.99\"}}",
                "{\"ctype\":\"overbuy\",\"params\":{\"itemId\":\"gem\",\"success\":1}}",
                "{\"ctype\":\"overbuy\",\"params\":{\"itemId\":\"gem\",\"success\":0}}",
                "{\"ctype\":\"userinfo\",\"params\":{\"uid\":\"42\"}}",
                "{\"ctype\":\"dayretention\",\"params\":{\"day\":\"3\"}}",
                "{\"ctype\":\"goldnums\",\"params\":{\"gold\":\"5\"}}",
                "{\"ctype\":\"login\",\"params\":{}}",
                "{\"ctype\":\"register\",\"params\":{}}",
                "{\"ctype\":\"boss\",\"params\":{\"hp\":3}}",
        };
        for (String command : commands) {
            // All stats commands share request code 2; only the parked request 1 is checked.
            PluginUtils.sendCommand(40, 2, 3, command);
        }
        assertEquals(0, game.await(1).code);

        List<String> names = new ArrayList<>();
        for (Bundle event : analytics.getLoggedEvents()) {
            names.add(event.getString("_eventName"));
        }
        // Twelve commands give ten events; day "3" and gold "5" end up inside the custom names,
        // and boss is logged under its own name.
        assertEquals(List.of("level_up", "GP_fbregistration", "tutorial_complete", "begin_checkout", "earn_virtual_currency",
                "GP_custom_active", "GP_custom_3dayretention", "GP_custom_5Kgoldnumber", "GP_custom_loginloading", "boss"), names);
        assertEquals("facebook", analytics.getLoggedEvents().get(1).getString("fbregistration"));
        // The uid from userinfo is stored as the Analytics user property uid.
        assertEquals("42", analytics.getUserProperties().get("uid"));
        // As with the Facebook plug-in, the numeric hp is logged as the string "3".
        assertEquals("3", analytics.getLoggedEvents().get(9).getString("hp"));
    }
}
