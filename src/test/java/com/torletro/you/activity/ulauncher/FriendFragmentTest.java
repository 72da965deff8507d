/*
 * Robolectric tests of the friends tab inside the launcher, run against a local test server and
 * its chat relay. setUp signs up Bob, Carol and Ann and stores a Hiking group with Ann and Bob in
 * the server state. Each test first sets up friends or invitations on the server, then calls
 * launch, which signs Ann in and waits for the tab's first load. shown lays out the expandable
 * list and reads every row's text, so assertions compare section headers and names in order; row
 * finds a row by the type of its tag. Events reach the tab either straight through EventBus via
 * publish or through a server push, and TestServer.waitFor polls until the list has changed.
 */
package com.torletro.you.activity.ulauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.activity.FriendAddActivity;
import com.torletro.you.activity.FriendDirectAddActivity;
import com.torletro.you.activity.FriendProfileActivity;
import com.torletro.you.activity.GroupCreateActivity;
import com.torletro.you.activity.GroupEditActivity;
import com.torletro.you.activity.RegistrationPhoneActivity;
import com.torletro.you.event.EventBus;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.chat.TestChat;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.utility.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The friends tab, from the launcher, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendFragmentTest {
    Server server;
    /**
     * Ann is the user signed in on the device; Bob and Carol are used as friends, inviters and
     * invitees.
     */
    State.User ann, bob, carol;
    /**
     * Held in the server state; tests change its fields directly to change what the server
     * reports.
     */
    State.Group hiking;
    /**
     * Kept so tearDown can take the launcher down, and so addByLink can pause and restart it.
     */
    ActivityController<ULauncherActivity> launcher;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        bob = TestServer.signUp(server, "Bob");
        carol = TestServer.signUp(server, "Carol");
        ann = TestServer.signUp(server, "Ann");
        hiking = new State.Group();
        hiking.groupId = server.state.newId();
        hiking.displayName = "Hiking";
        // With Ann and Bob as members, Hiking shows in Ann's Groups section.
        hiking.members.addAll(Arrays.asList(ann.userId, bob.userId));
        server.state.groups.put(hiking.groupId, hiking);
    }

    @After
    public void tearDown() {
        // launcher stays null when a test fails before launch, so it is checked first.
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        // Disconnects the shared chat connection so the next test connects to its own server.
        ChatConnectionManager.getInstance().disconnect();
        server.stop();
    }


    /** Ann's launcher, signed in; the tab once it has loaded. */
    private FriendFragment launch() throws Exception {
        // The registered status and Ann's ids keep the launcher on the home screen instead of
        // sending the user to sign-up.
        PreferenceUtil.putString("RegisterStatus", "REGISTER", Globals.getInstance());
        Globals.getInstance().setUserId(ann.userId);
        Globals.getInstance().setTempId(ann.tempId);
        launcher = Robolectric.buildActivity(ULauncherActivity.class).setup();
        ULauncherActivity activity = launcher.get();
        // The friends tab is the fragment placed in launcherContent.
        FriendFragment fragment = (FriendFragment) activity.getFragmentManager().findFragmentById(R.id.launcherContent);
        // The first load counts as done once friendCollection is set; until then there is nothing
        // to read.
        TestServer.waitFor(() -> fragment.friendCollection != null);
        return fragment;
    }


    /** The texts of the list's rows as drawn. */
    private static List<String> shown(FriendFragment fragment) {
        ExpandableListView list = fragment.friendListView;
        // The list creates child rows only after a measure and layout pass at 480 by 2000 pixels;
        // without it getChildCount is 0, and rows beyond 2000 pixels are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headers are plain TextViews; friend and group rows keep their name in
            // FriendItemName.
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.FriendItemName);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static View row(FriendFragment fragment, Class<?> tagType) {
        // Lays the list out first so that its rows exist.
        shown(fragment);
        for (int i = 0; i < fragment.friendListView.getChildCount(); i++) {
            View row = fragment.friendListView.getChildAt(i);
            // Each row's tag is the item behind it, such as a Group or an InvitationFriend, and
            // the first row whose tag has the given type is returned.
            if (tagType.isInstance(row.getTag())) {
                return row;
            }
        }
        // Fails the test when no laid-out row has a tag of that type.
        throw new AssertionError("no row of " + tagType);
    }

    @Test
    public void friendsAndGroupsFromTheServerShowInTheirSectionsAndTheSearchNarrowsThem() throws Exception {
        server.state.friendsOf(ann.userId).addAll(Arrays.asList(bob.userId, carol.userId));
        // With two friends and a group album, the expected list is Groups (1), Hiking, Online (2),
        // Bob, Carol.
        hiking.albumId = server.state.newAlbum(null, null, null, hiking.groupId).albumId;
        FriendFragment fragment = launch();

        assertEquals(Arrays.asList("Groups (1)", "Hiking", "Online (2)", "Bob", "Carol"), shown(fragment));
        Group group = (Group) row(fragment, Group.class).getTag();
        // The Group parsed from the server carries the group id as a numeric chat id, a jid of the
        // id at group.<relay domain>, and the album id, which TestServer.keptGroup also holds.
        assertEquals(Long.parseLong(hiking.groupId), group.chatId);
        assertEquals(hiking.groupId + "@group." + server.relay.domain, group.jid);
        assertEquals(hiking.albumId, group.albumId);
        assertEquals(hiking.albumId, TestServer.keptGroup(hiking.groupId).albumId);
        // The title counts friends only: two friends, and the group is not counted.
        assertEquals("Friends (2)", fragment.activity.getTitle().toString());

        // A filter matching nothing shows the empty view with the no-results text; "bo" leaves
        // only Bob under Online (1) and drops the group section, and clearing the filter restores
        // every row.
        fragment.searchEdit.setText("zz");
        TextView empty = (TextView) fragment.friendListView.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(fragment.getString(R.string.friends_no_results), empty.getText().toString());
        fragment.searchEdit.setText("bo");
        assertEquals(Arrays.asList("Online (1)", "Bob"), shown(fragment));
        fragment.searchEdit.setText("");
        assertEquals(Arrays.asList("Groups (1)", "Hiking", "Online (2)", "Bob", "Carol"), shown(fragment));
    }

    @Test
    public void anInvitationArrivesByAPushedEventAndAcceptingItMakesAFriend() throws Exception {
        FriendFragment fragment = launch();
        // Waits for the chat connection, since the invitation reaches the tab as a pushed event.
        TestServer.waitFor(() -> ChatConnectionManager.getInstance().isConnected());

        // Bob invites Ann through the API; the pushed event adds a received-invitations section
        // and turns on the launcher's friend badge.
        new ApiClient().callApi("friend", "invite", TestServer.params("token", bob.token, "invitee", ann.userId));
        TestServer.waitFor(() -> shown(fragment).contains("Invitations received (1)"));
        assertTrue(shown(fragment).contains("Bob"));
        View badge = fragment.activity.findViewById(R.id.launcherFriendBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());

        View row = row(fragment, InvitationFriend.class);
        // Clicking the invitation row opens FriendProfileActivity for a result; accepting there
        // and handing its result back to the launcher makes Bob Ann's friend.
        fragment.friendListView.performItemClick(row, fragment.friendListView.indexOfChild(row), 0);
        ShadowActivity launcher = shadowOf(fragment.activity);
        Intent profile = launcher.getNextStartedActivityForResult().intent;
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        Activity profileScreen = Robolectric.buildActivity(FriendProfileActivity.class, profile).setup().get();
        profileScreen.findViewById(R.id.FriendProfileAcceptBtn).performClick();
        launcher.receiveResult(profile, Activity.RESULT_OK, shadowOf(profileScreen).getResultIntent());

        // After accepting, the invitations section is gone, Bob is listed under Online and the
        // badge is hidden again.
        TestServer.waitFor(() -> shown(fragment).equals(Arrays.asList("Groups (1)", "Hiking", "Online (1)", "Bob")));
        assertTrue(server.state.friendsOf(ann.userId).contains(bob.userId));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void leavingAGroupRemovesItAfterTheConfirm() throws Exception {
        FriendFragment fragment = launch();
        // Edit switches the tab to edit mode; its button reads Cancel once the main looper has
        // run, and group rows then show a leave button.
        fragment.activity.getEditView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", fragment.activity.getEditView().getText().toString());

        row(fragment, com.torletro.you.friends.Group.class).findViewById(R.id.FriendItemLeave).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(hiking.members.contains(ann.userId));
        // Ann is still a member until the positive button of the confirm dialog is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestServer.waitFor(() -> !shown(fragment).contains("Hiking"));
        assertFalse(hiking.members.contains(ann.userId));
    }

    /**
     * Publishes the event map straight on the EventBus with a null first argument, so the tab
     * reacts even though nothing changed on the server.
     */
    private static void publish(String eventType, String key, String id) {
        Map<String, String> event = new HashMap<>();
        event.put("eventType", eventType);
        event.put(key, id);
        EventBus.getInstance().publish(null, event);
    }

    @Test
    public void pushedEventsMoveFriendsBetweenSectionsAndRefetchAChangedGroup() throws Exception {
        server.state.friendsOf(ann.userId).addAll(Arrays.asList(bob.userId, carol.userId));
        FriendFragment fragment = launch();
        TestServer.waitFor(() -> ChatConnectionManager.getInstance().isConnected());

        // A blocked friend moves from Online to Offline, and a hidden one moves to Invisible.
        publish("friend.friend.blocked", "userId", carol.userId);
        TestServer.waitFor(() -> shown(fragment).equals(Arrays.asList("Groups (1)", "Hiking", "Online (1)", "Bob", "Offline (1)", "Carol")));
        publish("friend.friend.hided", "userId", bob.userId);
        TestServer.waitFor(() -> shown(fragment).equals(Arrays.asList("Groups (1)", "Hiking", "Invisible (1)", "Bob", "Offline (1)", "Carol")));
        // A renamed friend keeps their place: still hidden, and the blocked one only under Offline.
        bob.displayName = "Bobby";
        // The rename goes through the server's push to Ann, and the event carries no name, so the
        // new name shows only if the tab fetches Bob again.
        Map<String, String> renamed = new HashMap<>();
        renamed.put("eventType", "user.display.name.updated");
        server.push(renamed, bob.userId, Arrays.asList(ann.userId));
        TestServer.waitFor(() -> shown(fragment).contains("Bobby"));
        assertEquals(Arrays.asList("Groups (1)", "Hiking", "Invisible (1)", "Bobby", "Offline (1)", "Carol"), shown(fragment));
        // Deleting Bob removes him from the list, and the title falls to Friends (0) with Bob
        // deleted and Carol blocked.
        publish("friend.friend.deleted", "userId", bob.userId);
        TestServer.waitFor(() -> !shown(fragment).contains("Bobby"));
        assertEquals("Friends (0)", fragment.activity.getTitle().toString());

        // Only the server's copy is renamed, and the event carries just the group id, so the new
        // name appears only after the tab fetches the group again.
        hiking.displayName = "Climbing";
        publish("group.display.name.updated", "groupId", hiking.groupId);
        TestServer.waitFor(() -> shown(fragment).contains("Climbing"));
    }

    @Test
    public void declineAndCancelAnswerTheInvitationsOnTheServer() throws Exception {
        ApiClient client = new ApiClient();
        // Bob invites Ann and Ann invites Carol, giving one received invitation and one sent
        // invitation.
        client.callApi("friend", "invite", TestServer.params("token", bob.token, "invitee", ann.userId));
        client.callApi("friend", "invite", TestServer.params("token", ann.token, "invitee", carol.userId));
        FriendFragment fragment = launch();
        TestServer.waitFor(() -> shown(fragment).containsAll(Arrays.asList("Invitations received (1)", "Invitations sent (1)")));

        // Each pass takes the first invitation row shown and feeds a decline straight to
        // onActivityResult, with 1 and then 2 as the request code. Both the received and the sent
        // invitation must then be gone from the server.
        for (int request = 1; request <= 2; request++) {
            InvitationFriend invitation = (InvitationFriend) row(fragment, InvitationFriend.class).getTag();
            fragment.onActivityResult(request, Activity.RESULT_OK,
                    new Intent().putExtra("InvitationFriend", invitation).putExtra("accept", false));
            TestServer.waitFor(() -> !shown(fragment).contains(invitation.displayName));
            assertFalse(server.state.invitations.containsKey(String.valueOf(invitation.id)));
        }
        // With both invitations answered, only the group section is left, no friend was made and
        // the badge is off.
        TestServer.waitFor(() -> shown(fragment).equals(Arrays.asList("Groups (1)", "Hiking")));
        assertTrue(server.state.friendsOf(ann.userId).isEmpty());
        assertEquals(View.GONE, fragment.activity.findViewById(R.id.launcherFriendBadge).getVisibility());
    }

    /**
     * Opens the user's invite link over the home, which pauses meanwhile and hears of the new
     * friend (its title becomes the one given), then goes back home.
     */
    private void addByLink(State.User user, String title) throws Exception {
        // The home is paused and stopped while the link screen is on top of it.
        launcher.pause().stop();
        // The invite link carries tab=addFriend and the user's id, and building
        // FriendDirectAddActivity from it adds that user as a friend.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("u://invite?tab=addFriend&userId=" + user.userId));
        Activity screen = Robolectric.buildActivity(FriendDirectAddActivity.class, link).setup().get();
        // The title changes while the launcher is stopped, which shows that the stopped home still
        // hears of the new friend.
        TestServer.waitFor(() -> title.equals(launcher.get().getTitle().toString()));
        screen.findViewById(R.id.BackBtn).performClick();
        // restart and resume bring the home back to the front before the list is read.
        launcher.restart().resume();
    }

    @Test
    public void friendsAddedByInviteLinksShowOnTheHomeOnceAndSettleAnInvitation() throws Exception {
        new ApiClient().callApi("friend", "invite", TestServer.params("token", ann.token, "invitee", carol.userId));
        FriendFragment fragment = launch();
        TestServer.waitFor(() -> ChatConnectionManager.getInstance().isConnected() && shown(fragment).contains("Invitations sent (1)"));

        addByLink(bob, "Friends (1)");
        // Bob, added by link, shows once under Online, while Carol's sent invitation stays.
        TestServer.waitFor(() -> shown(fragment).equals(Arrays.asList("Groups (1)", "Hiking", "Online (1)", "Bob", "Invitations sent (1)", "Carol")));
        // Adding Carol, who had a pending invitation, moves her to Online, and the server then
        // holds no invitations.
        addByLink(carol, "Friends (2)");
        TestServer.waitFor(() -> shown(fragment).equals(Arrays.asList("Groups (1)", "Hiking", "Online (2)", "Bob", "Carol")));
        assertTrue(server.state.invitations.isEmpty());
    }

    @Test
    public void aNewGroupOfTwoFriendsIsMadeOnTheServerAndReachesEveryMember() throws Exception {
        server.state.friendsOf(ann.userId).addAll(Arrays.asList(bob.userId, carol.userId));
        server.state.groups.remove(hiking.groupId);   // Book Club will be Ann's first group
        FriendFragment fragment = launch();
        TestServer.waitFor(() -> ChatConnectionManager.getInstance().isConnected() && shown(fragment).containsAll(Arrays.asList("Bob", "Carol")));
        List<String> pushed = new CopyOnWriteArrayList<>();
        // Bob and Carol get chat connections of their own, whose filters collect pushed messages
        // into one list that is safe to write from other threads.
        ChatConnectionManager bobChat = TestChat.connect(bob);
        ChatConnectionManager carolChat = TestChat.connect(carol);
        bobChat.addMessageFilter(TestChat.capture(pushed));
        carolChat.addMessageFilter(TestChat.capture(pushed));

        fragment.getView().findViewById(R.id.FriendAddBtn).performClick();
        fragment.popup.findViewById(R.id.FriendAddMenuNewGroup).performClick();
        Activity editor = Robolectric.buildActivity(GroupEditActivity.class, shadowOf(fragment.activity).getNextStartedActivity()).setup().get();
        // Done before any member is picked: the server refuses, the editor stays.
        editor.findViewById(R.id.GroupEditDoneBtn).performClick();
        // The refusal shows up as the server-error toast, and the editor stays open.
        TestServer.waitFor(() -> editor.getString(R.string.account_error_server).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.GroupEditAddMembersBtn).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(GroupCreateActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.CreatGroupFriendMemberListView);
        // The picker list is laid out so that its first two rows exist, and both friends are
        // picked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The picker's confirm opens a second GroupEditActivity for a result, but only after an
        // asynchronous step, hence the wait.
        picker.findViewById(R.id.topBarRightImage).performClick();
        TestServer.waitFor(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);
        Intent confirm = shadowOf(picker).getNextStartedActivityForResult().intent;
        ActivityController<GroupEditActivity> confirmEditor = Robolectric.buildActivity(GroupEditActivity.class, confirm);
        // The second editor's caller is set to the picker before setup, so that it runs as a
        // screen started for a result.
        shadowOf(confirmEditor.get()).setCallingActivity(picker.getComponentName());
        confirmEditor.setup().get().findViewById(R.id.GroupEditDoneBtn).performClick();
        // The results are handed back by hand in order: from the confirming editor to the picker,
        // then from the picker to the first editor.
        shadowOf(picker).receiveResult(confirm, Activity.RESULT_OK, shadowOf(confirmEditor.get()).getResultIntent());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The members line lists the picked friends, then Ann.
        assertEquals("Bob, Carol, Ann", ((TextView) editor.findViewById(R.id.GroupEditMembers)).getText().toString());

        ((EditText) editor.findViewById(R.id.GroupEditName)).setText("Book Club");
        editor.findViewById(R.id.GroupEditDoneBtn).performClick();
        TestServer.waitFor(editor::isFinishing);
        // Finds the new group on the server by its name; get() throws if no such group exists.
        State.Group made = server.state.groups.values().stream().filter(g -> g.displayName.equals("Book Club")).findFirst().get();
        assertEquals(new HashSet<>(Arrays.asList(ann.userId, bob.userId, carol.userId)), made.members);
        // A group of three members is stored with the type Small.
        assertEquals("Small", made.type);
        TestServer.waitFor(() -> shown(fragment).contains("Book Club"));
        assertEquals(Arrays.asList("Groups (1)", "Book Club", "Online (2)", "Bob", "Carol"), shown(fragment));   // every section open
        // kept with its album, where the group's order photos go
        assertEquals("Group", server.state.albums.get(TestServer.keptGroup(made.groupId).albumId).albumType);
        // A single group.group.created event reaches each of Bob and Carol, and every captured
        // event names the new group's id.
        TestServer.waitFor(() -> pushed.size() == 2);
        for (String event : pushed) {
            assertTrue(event.contains("group.group.created") && event.contains(made.groupId));
        }
        bobChat.disconnect();
        carolChat.disconnect();
    }

    @Test
    public void eventsThatComeWhileAListLoadsStartOneMoreLoadFiveSecondsLater() throws Exception {
        FriendFragment fragment = launch();
        for (int i = 0; i < 3; i++) {
            // Three event-driven loads in a row: after the looper runs, one load is in progress
            // and the two others are counted as waiting.
            fragment.loadRequestListByXMPPEvent(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.requestListLoading);
        assertEquals(2, fragment.requestListTaskCount);

        // Five seconds on, the waiting count is cleared but a load is still running; after another
        // five seconds no load is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(fragment.requestListLoading);
        assertEquals(0, fragment.requestListTaskCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(fragment.requestListLoading);
    }

    @Test
    public void theBindBannerWaitsThreeWeeksWhenPutOffAndGoesOnceBound() throws Exception {
        FriendFragment fragment = launch();
        View banner = fragment.getView().findViewById(R.id.BindAccountLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        fragment.getView().findViewById(R.id.BindAccountDismissBtn).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Dismissing the banner stores a remind time 21 days ahead, 21 × 86400000 = 1814400000 ms,
        // and the check allows a minute of slack.
        long ahead = Globals.getInstance().getBindAccountRemindTime() - System.currentTimeMillis();
        assertTrue(Math.abs(ahead - 21 * 86400000L) < 60000);

        // A remind time of 0 followed by a refresh brings the banner back, so the bind button can
        // be tapped.
        Globals.getInstance().setBindAccountRemindTime(0);
        fragment.refreshView(fragment.getView());
        fragment.getView().findViewById(R.id.BindAccountBtn).performClick();
        assertEquals(RegistrationPhoneActivity.class.getName(),
                shadowOf(fragment.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A RESULT_OK for the bind request hides the banner and sets the remind time to
        // Long.MAX_VALUE, so the reminder never comes due.
        fragment.onActivityResult(FriendFragment.REQUEST_BIND_ACCOUNT, Activity.RESULT_OK, null);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Long.MAX_VALUE, Globals.getInstance().getBindAccountRemindTime());
    }

    @Test
    public void theAddMenuOpensTheAddFriendAndNewGroupScreens() throws Exception {
        FriendFragment fragment = launch();
        fragment.getView().findViewById(R.id.FriendAddBtn).performClick();
        // The add button shows a popup; choosing an entry closes it and starts the chosen screen.
        assertTrue(fragment.popup.isShowing());
        fragment.popup.findViewById(R.id.FriendAddMenuAddFriend).performClick();
        assertFalse(fragment.popup.isShowing());
        assertEquals(FriendAddActivity.class.getName(), shadowOf(fragment.activity).getNextStartedActivity().getComponent().getClassName());

        fragment.getView().findViewById(R.id.FriendAddBtn).performClick();
        fragment.popup.findViewById(R.id.FriendAddMenuNewGroup).performClick();
        Intent newGroup = shadowOf(fragment.activity).getNextStartedActivity();
        assertEquals(GroupEditActivity.class.getName(), newGroup.getComponent().getClassName());
        // The new-group entry opens GroupEditActivity with the new-group flag set.
        assertTrue(newGroup.getBooleanExtra("INTENT_IS_NEW_GROUP", false));
    }
}
