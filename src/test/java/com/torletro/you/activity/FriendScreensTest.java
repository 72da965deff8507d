/*
 * Drives the friend screens under Robolectric against an in-process server and checks both what
 * each screen shows and what lands in the server's state. Each test gets a fresh server with Bob,
 * Carol and Ann signed up in that order, and Ann is set as the app's user. Screens are built
 * directly from intents, and background calls are awaited through TestServer.waitFor. tearDown
 * closes any launcher, drops the chat connection and stops the server.
 */
package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.activity.ulauncher.ULauncherActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The friend screens (add by link, invitations, public id, new group, comment) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {
    Server server;
    State.User ann, bob, carol;
    ActivityController<ULauncherActivity> launcher;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        bob = TestServer.signUp(server, "Bob");
        carol = TestServer.signUp(server, "Carol");
        // Each signUp replaces the app's access token, so with Ann signed up last every screen
        // below acts with Ann's token.
        ann = TestServer.signUp(server, "Ann");
        // signUp sets only the token, so the user id is set here for screens that compare against
        // the current user.
        Globals.getInstance().setUserId(ann.userId);
    }

    @After
    public void tearDown() {
        // Only the group test assigns the launcher, so the other tests leave it null here.
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        ChatConnectionManager.getInstance().disconnect();
        server.stop();
    }



    /**
     * Opens the direct-add screen the way a tapped invite link would: an ACTION_VIEW intent with
     * the target's id in the userId query parameter.
     */
    private static Activity openLink(String userId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("u://invite?tab=addFriend&userId=" + userId));
        return Robolectric.buildActivity(FriendDirectAddActivity.class, link).setup().get();
    }

    @Test
    public void anInviteLinkAddsTheFriendOnTheServerAndAddingYourselfIsRefused() throws Exception {
        Activity screen = openLink(bob.userId);
        // The screen reports the outcome only by toast, so the test waits for the success text
        // before it checks both directions of the friendship on the server.
        TestServer.waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.DisplayNameTextView)).getText().toString());
        assertTrue(server.state.friendsOf(ann.userId).contains(bob.userId));
        assertTrue(server.state.friendsOf(bob.userId).contains(ann.userId));

        // Ann is the current user, so a link to her own id must end in the refusal toast and add
        // no self-friendship.
        openLink(ann.userId);
        TestServer.waitFor(() -> "You can't add yourself as a friend.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.state.friendsOf(ann.userId).contains(ann.userId));
    }

    @Test
    public void invitationsAreListedAcceptedAndDeclined() throws Exception {
        ApiClient client = new ApiClient();
        // The two invitations come through two different API routes, one from Bob and one from
        // Carol, so the list should hold two rows.
        client.callApi("invite", "inviteFriend", TestServer.params("token", bob.token, "inviteeId", ann.userId));
        client.callApi("friend", "invite", TestServer.params("token", carol.token, "invitee", ann.userId));
        Activity screen = Robolectric.buildActivity(FriendInvitationActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.FriendInvitationListInvitation);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TestServer.waitFor(() -> ann.userId.equals(((TextView) screen.findViewById(R.id.FriendInvitationUserId)).getText().toString()));

        // Rows are built straight from the adapter rather than the laid-out list. The asserts
        // below show that row 0, which is accepted, held Bob's invitation and row 1, which is
        // declined, held Carol's.
        list.getAdapter().getView(0, null, list).findViewById(R.id.FriendInvitationAcceptBtn).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.FriendInvitationDeclineBtn).performClick();
        // Both answers go out in the background, and the server's invitation map is empty once it
        // has handled both.
        TestServer.waitFor(() -> server.state.invitations.isEmpty());
        assertTrue(server.state.friendsOf(ann.userId).contains(bob.userId));
        assertFalse(server.state.friendsOf(ann.userId).contains(carol.userId));

        ((EditText) screen.findViewById(R.id.FriendInvitationInviteeEditText)).setText(carol.userId);
        screen.findViewById(R.id.FriendInvitationInviteButton).performClick();
        TestServer.waitFor(() -> server.state.invitations.size() == 1);
        assertEquals(carol.userId, server.state.invitations.values().iterator().next().inviteeId);
    }

    @Test
    public void aPublicIdSearchFindsAUserWhoIsThenInvited() throws Exception {
        // The public id is set directly on the server's user record, so the search can find it
        // without any extra API call.
        bob.publicId = "bobby";
        Activity screen = Robolectric.buildActivity(InvitationPublicIdActivity.class).setup().get();
        EditText search = (EditText) screen.findViewById(R.id.SearchEditText);
        search.setText("bobby");
        // Firing the keyboard's search action starts the lookup, and the friend info block turns
        // visible once a user is found.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.waitFor(() -> screen.findViewById(R.id.layoutFriendInfo).getVisibility() == View.VISIBLE);
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.DisplayNameTextView)).getText().toString());

        screen.findViewById(R.id.InviteBtn).performClick();
        // The screen finishes after inviting, which signals that the invitation was sent.
        TestServer.waitFor(screen::isFinishing);
        State.Invitation invitation = server.state.invitations.values().iterator().next();
        assertEquals(ann.userId, invitation.inviterId);
        assertEquals(bob.userId, invitation.inviteeId);
    }

    @Test
    public void aNewGroupTakesTheCheckedMembersAndTheNameOnToTheGroupEditor() throws Exception {
        // Ann's friends on the server reach the app through her launcher's friends tab.
        server.state.friendsOf(ann.userId).addAll(Arrays.asList(bob.userId, carol.userId));
        launcher = TestServer.launch(ann);
        // The picker lists friends from FriendManager, so it must not be opened before both
        // friends have arrived.
        TestServer.waitFor(() -> FriendManager.getInstance().getFriends().size() == 2);
        Activity screen = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.CreatGroupFriendMemberListView);
        // Measuring and laying out the list creates its child views. Without this step
        // getChildAt(0) gives null for the item click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Only the first listed friend is checked, yet the editor's intent is expected to carry
        // two members and Ann as the first admin.
        list.performItemClick(list.getChildAt(0), 0, 0);

        screen.findViewById(R.id.topBarRightImage).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The editor may be started after background work, so the test waits until a
        // started-for-result intent is recorded.
        TestServer.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GroupEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.<Friend>getParcelableArrayListExtra("addMembers").size());
        assertEquals(ann.userId, String.valueOf(edit.<Friend>getParcelableArrayListExtra("addAdmins").get(0).userId));

        // The editor names the group and goes back to the picker, which keeps the name and members.
        Activity editor = Robolectric.buildActivity(GroupEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.GroupEditName)).setText("Trip");
        editor.findViewById(R.id.GroupEditBackBtn).performClick();
        // Robolectric does not pass results between activities. The editor's result intent is
        // therefore fed back to the picker by hand, as a cancelled result for the original
        // request.
        shadow.receiveResult(edit, Activity.RESULT_CANCELED, shadowOf(editor).getResultIntent());
        // Opening the editor again must carry the name typed there and the same two members, with
        // Bob first.
        screen.findViewById(R.id.topBarRightImage).performClick();
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertEquals("Trip", again.getStringExtra("name"));
        ArrayList<Friend> members = again.getParcelableArrayListExtra("addMembers");
        assertEquals("Bob", members.get(0).getDisplayName());
        assertEquals(2, members.size());
    }

    @Test
    public void anEditedCommentComesBackAsTheResult() throws Exception {
        Activity screen = Robolectric.buildActivity(EditCommentActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.commentEditTextView)).setText("two portions, no onion");
        // No server is involved here: the comment editor hands its text back through its result
        // intent.
        screen.findViewById(R.id.topBarCompleteBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("two portions, no onion", shadowOf(screen).getResultIntent().getStringExtra("commentText"));
    }
}
