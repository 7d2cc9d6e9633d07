/*
 * Sends a login command through PluginUtils and checks that the Game gets code 0 under the same
 * call id (7), that a loginloading app event was logged, and that a second login command leaves no
 * answer at all.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void commandReachesItsPluginAndItsAnswerReachesTheGame() {
        Game game = new Game();
        // Cleared after the Game is built, so get(0) below is an event logged by this command and
        // not by start-up or by an earlier test.
        AppEventsLogger.getLoggedEvents().clear();

        PluginUtils.sendCommand(26, 7, 3, "{\"ctype\":\"login\",\"params\":{}}");

        Game.Answer answer = game.await(7);
        assertEquals(0, answer.code);
        assertEquals("fb_custom_loginloading", AppEventsLogger.getLoggedEvents().get(0).getString("_eventName"));

        // Firebase answers its parked request, here none (-1): that answer has no caller.
        PluginUtils.sendCommand(40, 8, 3, "{\"ctype\":\"login\",\"params\":{}}");
        // Runs the main looper's queued work first, so an answer, if one were sent, would already
        // be in game.answers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.answers.isEmpty());
    }
}
