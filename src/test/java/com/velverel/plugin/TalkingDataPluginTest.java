/*
 * Drives plugin 8, a PluginTalkingData, through PluginUtils and checks the exact list of
 * TalkingDataSDK calls it makes, in order. Lifecycle events, userinfo commands, other commands and
 * the plugin's public methods each map to SDK calls. Because the assertions compare whole lists,
 * the shared call list is cleared before each case.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkingDataPluginTest {
    private final List<String> calls = TalkingDataSDK.getCalls();
    private Game game;

    @Before
    public void setUp() {
        calls.clear();
        game = new Game();
    }

    @Test
    public void startUpInitialisesOnceThenAsksForTheOaid() {
        PluginUtils.getInstance().getPlugin(8).onLifeCycle(ActivityLifeCycle.Create, null);
        assertEquals(List.of("init[YOUR_TALKING_DATA_APP_ID, YOUR_TALKING_DATA_CHANNEL_ID, INNER_ANDROID]",
                "setReportUncaughtExceptions[true]", "onResume[]"), calls);

        // Advancing the main looper 30 s runs the delayed getOAID request; the pause then adds
        // onPause, and subList(3) skips the three start-up calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        game.controller.pause();
        assertEquals(List.of("getOAID[]", "onPause[]"), calls.subList(3, calls.size()));
    }

    @Test
    public void userInfoRegistersOncePerServerAndUser() {
        calls.clear();
        String info = "{\"ctype\":\"userinfo\",\"params\":{\"uid\":\"u1\",\"sid\":\"s1\",\"uname\":\"Ann\","
                + "\"channel\":\"google\",\"level\":7}}";
        PluginUtils.sendCommand(8, 1, 3, info);
        // Same uid and sid as the first command, so only onLogin follows, with no second
        // onRegister.
        PluginUtils.sendCommand(8, 2, 3, info);
        // A new uid registers again; the channel email shows as TYPE5 in the profile, where google
        // gave TYPE3.
        PluginUtils.sendCommand(8, 3, 3, info.replace("u1", "u2").replace("google", "email"));
        String profile = "Profile(Ann, s1, 7, TYPE3)";
        assertEquals(List.of("onRegister[u1, " + profile + ", ]", "onLogin[u1, " + profile + "]",
                "onLogin[u1, " + profile + "]",
                "onRegister[u2, Profile(Ann, s1, 7, TYPE5), ]", "onLogin[u2, Profile(Ann, s1, 7, TYPE5)]"), calls);
        // Registering u1 on s1 is expected to leave a file named from sid and uid in the
        // activity's files directory.
        assertTrue(new File(game.activity.getFilesDir(), "s1_u1.txt").exists());
    }

    @Test
    public void otherStatsAreEvents() {
        calls.clear();
        PluginUtils.sendCommand(8, 1, 3, "{\"ctype\":\"kill\",\"params\":{\"number\":3,\"boss\":\"orc\"}}");
        PluginUtils.sendCommand(8, 2, 3, "{\"ctype\":\"open\",\"params\":{}}");
        // register gives no event: the expected list below holds only kill and open.
        PluginUtils.sendCommand(8, 3, 3, "{\"ctype\":\"register\",\"params\":{\"number\":1}}");
        // The event value comes from number (3 gives 3.0, a missing number gives 0.0), and the map
        // keeps every param, number included.
        assertEquals(List.of("onEvent[kill, 3.0, {boss=orc, number=3}]", "onEvent[open, 0.0, {}]"), calls);
    }

    @Test
    public void publicCallsReportTheirEvents() throws Exception {
        calls.clear();
        PluginTalkingData plugin = (PluginTalkingData) PluginUtils.getInstance().getPlugin(8);
        plugin.onReward(new JSONObject("{\"number\":5,\"reason\":\"quest\"}"));
        plugin.onPurchase(new JSONObject("{\"item\":\"sword\",\"itemNumber\":2,\"itemPrice\":9.5}"));
        plugin.onUse(new JSONObject("{\"item\":\"potion\",\"itemNumber\":3}"));
        plugin.onGameTask(new JSONObject("{\"taskType\":\"Started\",\"missionId\":\"m1\"}"));
        plugin.onGameTask(new JSONObject("{\"taskType\":\"Completed\",\"missionId\":\"m1\"}"));
        // Each event drops its value key from the map (number, itemPrice, itemNumber); a Started
        // task logs nothing and only Completed gives onLevelPass.
        assertEquals(List.of("onEvent[RewardB, 5.0, {reason=quest}]", "onEvent[PurchaseB, 9.5, {item=sword, itemNumber=2}]",
                "onEvent[CostB, 3.0, {item=potion}]", "onLevelPass[null, m1]"), calls);
    }
}
