/*
 * Robolectric tests of the launcher's start. With a registered status and a signed-up user's ids
 * stored, the home stays open, shows the friends title and the edit button, drives the badge, and
 * connects to chat against a local server. With nothing stored, it finishes and opens phone
 * registration. tearDown copes with both cases, since the second test starts no server and keeps
 * no controller.
 */
package com.torletro.you.activity.ulauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.TestServer;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.Globals;
import com.torletro.you.activity.RegistrationPhoneActivity;
import com.torletro.you.utility.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ULauncherActivityTest {
    Server server;
    /**
     * Set only by the test that keeps the home open; tearDown checks it for null.
     */
    ActivityController<ULauncherActivity> launcher;

    @After
    public void tearDown() {
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        ChatConnectionManager.getInstance().disconnect();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void registeredUserSeesTheHomeSignedInToChat() throws Exception {
        server = TestServer.start();
        // The value signUp returns is the key into server.state.tokens, which yields the signed-up
        // user.
        State.User user = server.state.tokens.get(TestServer.signUp(server));
        // What the sign-up flow stores when it has finished.
        PreferenceUtil.putString("RegisterStatus", "REGISTER", Globals.getInstance());
        Globals.getInstance().setUserId(user.userId);
        Globals.getInstance().setTempId(user.tempId);

        launcher = Robolectric.buildActivity(ULauncherActivity.class).setup();
        // setup() runs the launcher through create, start and resume before anything is checked.
        ULauncherActivity activity = launcher.get();

        assertFalse(activity.isFinishing());
        TextView title = (TextView) activity.findViewById(R.id.launcherTitle);
        // "Friends", then "Friends (N)" once the friends tab has loaded.
        assertTrue(title.getText().toString().startsWith("Friends"));
        assertNotNull(activity.findViewById(R.id.launcherContent));
        assertEquals("Edit", activity.getEditView().getText().toString());

        // The friends tab's calls: the title with the count, and the badge.
        activity.setTitle("Friends (3)");
        assertEquals("Friends (3)", title.getText().toString());
        View badge = activity.findViewById(R.id.launcherFriendBadge);
        // Called with true, updateFriendBadge shows the badge; called with false, it hides it.
        activity.updateFriendBadge(ULauncherActivity.UpdateFriendBadgeType.UFB_TYPE_UPDATE, true);
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.updateFriendBadge(ULauncherActivity.UpdateFriendBadgeType.UFB_TYPE_UPDATE, false);
        assertEquals(View.GONE, badge.getVisibility());

        // The home also opens the shared chat connection, which tearDown disconnects.
        TestServer.waitFor(() -> ChatConnectionManager.getInstance().isConnected());
    }

    @Test
    public void newUserIsSentToSignUp() {
        // Nothing is stored for this test, so the launcher finishes at once and sends the user to
        // RegistrationPhoneActivity.
        ULauncherActivity activity = Robolectric.buildActivity(ULauncherActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(RegistrationPhoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
