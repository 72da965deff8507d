package com.torletro.you;

import android.util.Pair;

import com.torletro.stubs.server.Relay;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.activity.ulauncher.ULauncherActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.PreferenceUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Starts the server stand-in for a test and signs users up on it as the phone sign-up does. */
public final class TestServer {
    /** A server on a free port with its own relay on the shared prosody; the app's settings point at it. */
    public static Server start() throws Exception {
        // A random relay name gives each server its own relay on the shared prosody.
        String relay = "relay" + State.randomString(8);
        // Port 0 picks a free port; the server's base URL is then written to the settings.
        Server server = new Server(new Relay("127.0.0.1", 15223, "localhost", relay)).start(0);
        // commit(), not apply(), writes synchronously, so the settings are in place before the app
        // reads them.
        Globals.settings.edit().putString(ApiClient.BASE_URL_KEY, server.baseUrl)
                .putString(ChatConnectionManager.RELAY_KEY, relay).commit();
        return server;
    }

    /** Phone sign-up of a new user (random number); the app's token becomes the user's. Returns the token. */
    public static String signUp(Server server) throws Exception {
        ApiClient client = new ApiClient();
        // A 10-digit number starting with 9: 100000000 plus up to 899999998; random 0.5 gives
        // 9549999999.
        String phone = "9" + (100000000 + (long) (Math.random() * 899999999));
        client.callApi("user", "registerPhone", params("countryCode", "886", "phoneNumber", phone, "regionCode", "TW"));
        // The code is read from the server's state under "886 " and the number, the code
        // registerPhone made.
        Pair<String, String> verified = client.callApi("user", "verifyPhoneCode",
                params("countryCode", "886", "phoneNumber", phone, "code", server.state.lastCode("886 " + phone)));
        // The account token from verification is what register takes; its answer holds the access
        // token.
        Pair<String, String> registered = client.callApi("user", "register",
                params("accountToken", new JSONObject(verified.second).getString("accountToken"), "accountSource", "Phone"));
        String token = new JSONObject(registered.second).getString("token");
        Globals.getInstance().setAccessToken(token);
        return token;
    }

    /** A new user with the display name; the app's token becomes the user's. */
    public static State.User signUp(Server server, String displayName) throws Exception {
        // The server keeps its users by their token.
        State.User user = server.state.tokens.get(signUp(server));
        user.displayName = displayName;
        return user;
    }

    /** The user opens the app, signed up and registered: the launcher, whose friends tab loads the user's lists. */
    public static ActivityController<ULauncherActivity> launch(State.User user) {
        // Set before the launcher is built, so it opens as a registered user's app.
        PreferenceUtil.putString("RegisterStatus", "REGISTER", Globals.getInstance());
        Globals.getInstance().setUserId(user.userId);
        Globals.getInstance().setTempId(user.tempId);
        Globals.getInstance().setAccessToken(user.token);
        return Robolectric.buildActivity(ULauncherActivity.class).setup();
    }

    /** The group as the app keeps it (found by its chat id), once the app has it. */
    public static Group keptGroup(String groupId) throws InterruptedException {
        Group[] kept = new Group[1];
        // The one-element array lets the lambda hand the found group out; the server's group id is
        // looked up as the chat id.
        waitFor(() -> (kept[0] = FriendManager.getGroupDao().getGroupByChatId(Long.parseLong(groupId))) != null);
        return kept[0];
    }

    /** Runs the main looper until the condition holds after it (15 s at most), then asserts it. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms: about 15 s.
        for (int i = 0; i < 300; i++) {
            // Idling each round runs the main-thread work that background answers post.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // A last check, so a timeout fails the test instead of returning.
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    public static java.util.List<RequestParam> params(String... nameValues) {
        // Pairs of name and value; an odd last name has no value and is dropped.
        RequestParam[] params = new RequestParam[nameValues.length / 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = new RequestParam(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        return Arrays.asList(params);
    }
}
