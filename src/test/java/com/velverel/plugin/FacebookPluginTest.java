/*
 * Drives the Facebook plug-in, func 26, through PluginUtils as the game would and checks the
 * answer codes. The codes are 0 for success, 2 for a cancel or a refused second request, and 4 for
 * a failure. Each test starts with no access token, an empty event log and two Graph profiles, u1
 * with friend u2, and then launches a fresh activity. Login screens and share dialogs are started
 * for a result and answered by hand through the shadow activity. Each result therefore travels
 * through VelverelActivity.onActivityResult and the host's request-code routing to the plug-in.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.velverel.lib.AlphaProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
    private Game game;

    @Before
    public void setUp() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        AppEventsLogger.getLoggedEvents().clear();
        GraphRequest.putProfile(new JSONObject("{\"id\":\"u1\",\"name\":\"Ann\",\"email\":\"ann@example.com\","
                + "\"picture\":\"ann.png\",\"birthday\":\"1990\",\"friends\":[\"u2\"]}"));
        GraphRequest.putProfile(new JSONObject("{\"id\":\"u2\",\"name\":\"Bob\",\"email\":\"bob@example.com\",\"picture\":\"bob.png\"}"));
        // A new Game sets itself as the listener and builds the activity, which rebuilds the
        // plug-in list.
        game = new Game();
    }

    /** The screen that the plug-in started for a result, once it is started. */
    private IntentForResult screen() {
        // The plug-in may start its screen only after looper work runs, so this waits instead of
        // reading straight away.
        Game.waitFor(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(game.activity).getNextStartedActivityForResult();
    }

    private void answerLogin(int resultCode, Intent data) {
        IntentForResult login = screen();
        assertEquals(LoginManager.REQUEST_CODE, login.requestCode);
        // The result is delivered with the same intent, so Robolectric matches it to the request
        // code that was started.
        shadowOf(game.activity).receiveResult(login.intent, resultCode, data);
    }

    private static Intent user(String id) {
        return new Intent().putExtra(LoginManager.EXTRA_USER_ID, id);
    }

    @Test
    public void loginAnswersTheProfile() throws Exception {
        PluginUtils.sendCommand(26, 1, 4, null);
        IntentForResult login = screen();
        // Command 4 with no params logs in and asks for gaming_profile and email.
        assertEquals(Set.of("gaming_profile", "email"), Set.copyOf(login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS)));

        PluginUtils.sendCommand(26, 2, 4, "{}");
        // A second command 4 while the first login screen is open is answered at once with code 2,
        // and request 1 stays open.
        assertEquals(2, game.await(2).code);

        shadowOf(game.activity).receiveResult(login.intent, Activity.RESULT_OK, user("u1"));
        Game.Answer answer = game.await(1);
        assertEquals(0, answer.code);
        // The answer keeps id, name, email and picture, and leaves out birthday and friends.
        assertEquals("{\"id\":\"u1\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"picture\":\"ann.png\"}", answer.result);

        // The token holds the permissions now: no login screen, the cached profile answers at once,
        // and its refresh leaves the next command's answer alone.
        PluginUtils.sendCommand(26, 3, 4, null);
        assertEquals(0, game.await(3).code);
        PluginUtils.sendCommand(26, 4, 4, "{\"getFriends\":true}");
        assertEquals("[{\"id\":\"u2\",\"name\":\"Bob\",\"picture\":\"bob.png\"}]", game.await(4).result);
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledAndFailedLogins() {
        PluginUtils.sendCommand(26, 1, 4, null);
        // A cancel with no data answers 2, while a cancel carrying an error extra answers 4 with
        // the message in its result.
        answerLogin(Activity.RESULT_CANCELED, null);
        assertEquals(2, game.await(1).code);

        PluginUtils.sendCommand(26, 2, 4, null);
        answerLogin(Activity.RESULT_CANCELED, new Intent().putExtra(CallbackManager.EXTRA_ERROR, "denied"));
        Game.Answer failed = game.await(2);
        assertEquals(4, failed.code);
        assertTrue(failed.result.contains("denied"));
        // A failed login leaves no token behind.
        assertNull(AccessToken.getCurrentAccessToken());

        // A profile that the Graph can't give fails the login too.
        AccessToken.setCurrentAccessToken(new AccessToken("u9", Set.of("gaming_profile", "email")));
        PluginUtils.sendCommand(26, 3, 4, null);
        assertEquals(4, game.await(3).code);
    }

    @Test
    public void logoutDropsTheToken() {
        AccessToken.setCurrentAccessToken(new AccessToken("u1", Set.of("email")));
        PluginUtils.sendCommand(26, 1, 4, "{\"logout\":true}");
        assertEquals(0, game.await(1).code);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void friendsLogInFirst() throws Exception {
        PluginUtils.sendCommand(26, 1, 4, "{\"getFriends\":true}");
        answerLogin(Activity.RESULT_OK, user("u1"));
        Game.Answer answer = game.await(1);
        assertEquals(0, answer.code);
        JSONArray friends = new JSONArray(answer.result);
        assertEquals(1, friends.length());
        // Friend entries carry id, name and picture but no email, unlike the profile answer.
        assertEquals("{\"id\":\"u2\",\"name\":\"Bob\",\"picture\":\"bob.png\"}", friends.getString(0));

        // With a current token for u9 that holds only email, the same request ends with code 4
        // rather than a friends list.
        AccessToken.setCurrentAccessToken(new AccessToken("u9", Set.of("email")));
        PluginUtils.sendCommand(26, 2, 4, "{\"getFriends\":true}");
        assertEquals(4, game.await(2).code);
    }

    @Test
    public void shareLinkThroughItsRegisteredRequestCode() {
        // This config sets the share mode used below: "feed" shows up on the share intent as FEED.
        PluginUtils.changeConfigs(26, "{\"defaultMode\":\"feed\"}");
        PluginUtils.sendCommand(26, 1, 1, "{\"url\":\"https://game.example/share\"}");
        IntentForResult login = screen();
        // Sharing asks only for gaming_profile, not email.
        assertEquals(List.of("gaming_profile"), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        shadowOf(game.activity).receiveResult(login.intent, Activity.RESULT_OK, user("u1"));

        IntentForResult share = screen();
        // The share dialog's request code is registered with the host, so its result goes to this
        // plug-in alone.
        assertEquals(3001, share.requestCode);
        assertEquals("FEED", share.intent.getStringExtra(ShareDialog.EXTRA_MODE));
        assertEquals(Uri.parse("https://game.example/share"), share.intent.getParcelableExtra(ShareDialog.EXTRA_LINK));
        shadowOf(game.activity).receiveResult(share.intent, Activity.RESULT_OK,
                new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        // A post id in the result data counts as success.
        assertEquals(0, game.await(1).code);

        // A result with no data is a cancel.
        PluginUtils.sendCommand(26, 2, 1, "{\"shareurl\":\"https://game.example/pic.png\"}");
        // shareurl is taken as a picture, so the intent carries one photo, and no login is started
        // because the token from the first share is still current.
        share = screen();
        assertEquals(1, share.intent.getIntExtra(ShareDialog.EXTRA_PHOTOS, 0));
        shadowOf(game.activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertEquals(2, game.await(2).code);
    }

    /**
     * Native graphics mode makes decoding the missing file really fail, so the plug-in falls back
     * to a web share of backUrl, and an error result then answers 4.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureFallsBackToItsLink() {
        AccessToken.setCurrentAccessToken(new AccessToken("u1", Set.of("gaming_profile")));
        PluginUtils.sendCommand(26, 1, 1, "{\"image\":\"/no/such/picture.png\",\"backUrl\":\"https://game.example/back\"}");
        IntentForResult share = screen();
        assertEquals("WEB", share.intent.getStringExtra(ShareDialog.EXTRA_MODE));
        assertEquals(Uri.parse("https://game.example/back"), share.intent.getParcelableExtra(ShareDialog.EXTRA_LINK));
        shadowOf(game.activity).receiveResult(share.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(CallbackManager.EXTRA_ERROR, "offline"));
        assertEquals(4, game.await(1).code);
    }

    @Test
    public void statsLogTheirEvents() throws Exception {
        // Each entry is one stats command, command 3, made of a ctype and its params.
        String[] commands = {
                "{\"ctype\":\"fbregistration\",\"params\":{\"pf\":\"google\"}}",
                "{\"ctype\":\"baseachieved\",\"params\":{\"level\":\"5\"}}",
                "{\"ctype\":\"tutorial\",\"params\":{\"gid\":\"g1\",\"finish\":\"1\"}}",
                "{\"ctype\":\"prebuy\",\"params\":{\"itemId\":\"gem\"}}",
                "{\"ctype\":\"overbuy\",\"params\":{\"itemId\":\"gem\",\"success\":1,\"price\":4.99,\"currency\":\"USD\"}}",
                "{\"ctype\":\"login\",\"params\":{}}",
                "{\"ctype\":\"goldnums\",\"params\":{\"gold\":\"5\"}}",
                "{\"ctype\":\"dayretention\",\"params\":{\"day\":\"7\"}}",
                "{\"ctype\":\"register\",\"params\":{}}",
                "{\"ctype\":\"boss\",\"params\":{\"hp\":3}}",
                "{\"ctype\":\"overbuy\",\"params\":{\"itemId\":\"gem\",\"success\":1,\"price\":1}}",
        };
        for (int i = 0; i < commands.length; i++) {
            PluginUtils.sendCommand(26, i, 3, commands[i]);
            // Every stats command answers 0, even when nothing is logged: eleven commands give ten
            // events.
            assertEquals(0, game.await(i).code);
        }
        List<String> names = new ArrayList<>();
        for (Bundle event : AppEventsLogger.getLoggedEvents()) {
            names.add(event.getString("_eventName"));
        }
        // Values are built into the custom names: gold "5" becomes 5Kgoldnumber and day "7"
        // becomes 7dayretention, while a ctype such as boss is logged under its own name.
        assertEquals(List.of("fb_mobile_complete_registration", "fb_mobile_level_achieved", "fb_mobile_tutorial_completion",
                "fb_mobile_initiated_checkout", "fb_mobile_purchase", "fb_mobile_add_payment_info", "fb_custom_loginloading",
                "fb_custom_5Kgoldnumber", "fb_custom_7dayretention", "boss"), names);
        List<Bundle> events = AppEventsLogger.getLoggedEvents();
        assertEquals("google", events.get(0).getString("fb_registration_method"));
        assertEquals(4.99, events.get(4).getDouble("_valueToSum"), 0);
        assertEquals("USD", events.get(4).getString("fb_currency"));
        assertEquals(1, events.get(5).getInt("fb_success"));
        // Custom params are stored as text, so hp 3 is read back as "3".
        assertEquals("3", events.get(9).getString("hp"));
    }

    @Test
    public void cancellingTheSpinnerFreesTheSlot() {
        AccessToken.setCurrentAccessToken(new AccessToken("u1", Set.of("gaming_profile", "email")));
        PluginUtils.sendCommand(26, 1, 4, null);
        // With a token present, command 4 shows an AlphaProgressDialog, which is the latest dialog
        // here.
        AlphaProgressDialog spinner = (AlphaProgressDialog) ShadowDialog.getLatestDialog();
        spinner.cancel();
        // Idling runs the dialog's cancel handling, which answers request 1 with code 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, game.await(1).code);

        PluginUtils.sendCommand(26, 2, 3, "{\"ctype\":\"login\",\"params\":{}}");
        // The next command is answered normally, so cancelling ended the pending request.
        assertEquals(0, game.await(2).code);
    }
}
