/*
 * Robolectric tests drive the group chat screen end to end against a local test server. Each test
 * starts the server, signs up two users and puts their shared group on it. It then launches the
 * app as the first user, so the shared chat connection signs in and the group is stored locally.
 * Where needed, it also connects the second user through a separate ChatConnectionManager. Helpers
 * create server-side groups, albums and media, send messages as the second user and wait until the
 * app has stored them, and work the screen's input, rows and selection dialog. tearDown closes
 * screens first, then both connections, then the server.
 */
package com.torletro.you.activity;

import static com.torletro.you.TestServer.waitFor;
import static com.torletro.you.chat.TestChat.capture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.activity.ulauncher.ULauncherActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.chat.PhotoThumbImageView;
import com.torletro.you.chat.TestChat;
import com.torletro.you.chat.UnreadCountManager;
import com.torletro.you.database.GroupAlbumObj;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dinbendon.DinBenDonContentActivity;
import com.torletro.you.dinbendon.DinBenDonListActivity;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.rtc.RTCActivity;
import com.torletro.you.sticker.StickerObj;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {
    Server server;
    /**
     * Bob is signed up before Ann; each sign-up returns a token that keys the user in the server's
     * token map.
     */
    State.User ann, bob;
    /** Ann's and Bob's group "Lunch" on the server stand-in. */
    State.Group lunch;
    /** The group as the app keeps it, once Ann's launcher has loaded it. */
    Group group;
    /**
     * Bob's own connection; it stays null in tests that only call launch.
     */
    ChatConnectionManager bobChat;
    /**
     * Both controllers are destroyed in tearDown when set, so a test that destroys one itself sets
     * it to null.
     */
    ActivityController<ULauncherActivity> launcher;
    ActivityController<ChatDialogActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        bob = server.state.tokens.get(TestServer.signUp(server));
        ann = server.state.tokens.get(TestServer.signUp(server));
        lunch = group("Lunch");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        ChatConnectionManager.getInstance().disconnect();
        if (bobChat != null) {
            bobChat.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** A group of Ann and Bob on the server stand-in. */
    private State.Group group(String name) {
        // Gets a fresh id and both users as members. Putting it into the server state is what lets
        // Ann's launcher load it.
        State.Group members = new State.Group();
        members.groupId = server.state.newId();
        members.displayName = name;
        members.members.addAll(Arrays.asList(ann.userId, bob.userId));
        server.state.groups.put(members.groupId, members);
        return members;
    }

    /** Ann (the app's user) opens the app: the launcher signs her in to chat and its friends tab loads her groups. */
    private void launch() throws Exception {
        launcher = TestServer.launch(ann);
        group = TestServer.keptGroup(lunch.groupId);
        // waitFor polls until the shared connection is signed in, so later sends do not fail for
        // lack of a session.
        waitFor(() -> ChatConnectionManager.getInstance().isConnected());
    }

    /** Ann opens the app, and Bob is signed in to chat too. */
    private void signIn() throws Exception {
        launch();
        bobChat = TestChat.connect(bob);
    }

    /** The group's chat, opened as its home shortcut opens it (by chat id; an extra "Group" stands before it). */
    private ChatDialogActivity open(Intent intent) {
        // The chat id is always added, so every screen opened here resolves the Lunch group. setup
        // runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(ChatDialogActivity.class, intent.putExtra("chatId", group.chatId)).setup();
        return controller.get();
    }

    private ChatDialogActivity open() {
        return open(new Intent(Globals.getInstance(), ChatDialogActivity.class));
    }

    /** Bob's message to the group, once the app has kept it. */
    private MessageObj fromBob(MessageObj.MessageType type, String content) throws InterruptedException {
        // Uses the server group id. Waiting on Ann's stored messages for the same message id
        // guarantees the screen or assertions that follow can see it.
        MessageObj message = MessageFactory.create(lunch.groupId, type, content, 0, null);
        bobChat.sendMessage(message);
        waitFor(() -> AppDataManager.messageDao().getMessages(group).stream().anyMatch(m -> m.getMessageId().equals(message.getMessageId())));
        return message;
    }

    /** Ann types the text in the open chat and sends it. */
    private static void type(ChatDialogActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.chatInputEdit)).setText(text);
        activity.findViewById(R.id.chatSendBtn).performClick();
    }

    private static View row(ChatDialogActivity activity, int position) {
        // Builds a fresh view from the adapter rather than reading the list's children. Positions
        // therefore work even though the list was never laid out.
        return activity.messageAdapter.getView(position, null, activity.messageListView);
    }

    /** Long-presses the first message and picks the selection mode (index in chat_selection_modes). */
    private static void select(ChatDialogActivity activity, int mode) {
        ListView list = activity.messageListView;
        // Long-pressing row 0 opens the mode dialog, and clickOnItem picks the mode by its index.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(mode);
    }

    private State.Media media(State.Album album, String type, String fileName) {
        // Created by Bob, with bytes "data of " plus the file name, so tests can compare
        // downloaded or copied data byte for byte.
        State.Media media = new State.Media();
        media.mediaId = server.state.newId();
        media.albumId = album.albumId;
        media.type = type;
        media.fileName = fileName;
        media.creatorId = bob.userId;
        media.data = ("data of " + fileName).getBytes();
        server.state.media.put(media.mediaId, media);
        album.media.add(media);
        return media;
    }

    private State.Album album(String name) {
        // Bob's album of type "Group", tied to the Lunch group.
        return server.state.newAlbum(name, "Group", bob.userId, lunch.groupId);
    }

    @Test
    public void typedTextReachesTheOtherMemberAndTheirReplyAndCallComeInTheGroup() throws Exception {
        signIn();
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        // capture feeds the content of each message Bob's connection receives into the queue, so
        // the test can wait for it with a timeout.
        bobChat.addMessageFilter(capture(bobReceived));
        ChatDialogActivity activity = open();
        EditText input = (EditText) activity.findViewById(R.id.chatInputEdit);
        input.setText("hello Bob");
        activity.findViewById(R.id.chatSendBtn).performClick();
        // The input is cleared right after the click.
        assertEquals("", input.getText().toString());
        assertEquals("hello Bob", bobReceived.poll(10, TimeUnit.SECONDS));

        bobChat.sendMessage(MessageFactory.create(String.valueOf(group.groupId), MessageObj.MessageType.Text, "hi Ann", 0, null));
        // Two rows: Ann's own text at 0 and Bob's reply at 1.
        waitFor(() -> activity.messageAdapter.getCount() == 2);
        assertEquals("hi Ann", ((TextView) row(activity, 1).findViewById(R.id.chatMessageText)).getText().toString());

        // Bob calls in the group: the call screen opens for the group, not for a chat with Bob alone.
        bobChat.sendMessage(MessageFactory.create(lunch.groupId, MessageObj.MessageType.RTC, new JSONObject()
                .put("eventType", "client.rtc.invite").put("callerId", bob.userId).put("calleeId", ann.userId)
                .put("callId", "call-1").put("callType", "voice").toString(), 0, null));
        Intent[] call = new Intent[1];
        // Array holder, because the lambda can only write to an effectively final variable.
        waitFor(() -> (call[0] = shadowOf(Globals.getInstance()).getNextStartedActivity()) != null);
        assertEquals("com.torletro.you.rtc.RTCActivity", call[0].getComponent().getClassName());
        Group called = call[0].getParcelableExtra("GROUP");
        assertEquals("Lunch", called.displayName);
        assertNull(called.userId);
        // A group has no one-to-one call room: the call screen ends instead of signalling.
        RTCActivity screen = Robolectric.buildActivity(RTCActivity.class, call[0]).setup().get();
        waitFor(screen::isFinishing);
    }

    @Test
    public void aTextTheConnectionCouldNotSendIsMarkedNotSent() throws Exception {
        launch();
        // With the shared session gone, sendMessage returns false and reports the failure to
        // result listeners.
        ChatConnectionManager.getInstance().disconnect();
        ChatDialogActivity activity = open();
        type(activity, "anyone?");
        // The row's status and then the stored message's status are both checked. The stored one
        // is polled as well.
        waitFor(() -> "3".equals(activity.messageAdapter.getMessage(0).getStatus()));
        assertEquals("Not sent", ((TextView) row(activity, 0).findViewById(R.id.chatMessageStatus)).getText().toString());
        waitFor(() -> "3".equals(AppDataManager.messageDao().getMessages(group).get(0).getStatus()));
    }

    @Test
    public void messagesDeletedInSelectionModeAreGoneAfterTheConfirm() throws Exception {
        signIn();
        ChatDialogActivity activity = open();
        type(activity, "one");
        fromBob(MessageObj.MessageType.Text, "two");
        waitFor(() -> activity.messageAdapter.getCount() == 2);
        // Mode 0 selects the long-pressed first message, Ann's "one".
        select(activity, 0);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        // The action only asks for confirmation; nothing is removed until the positive button.
        assertEquals(2, activity.messageAdapter.getCount());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so the list reflects the deletion before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.messageAdapter.getCount());
        assertEquals("two", activity.messageAdapter.getMessage(0).getContent());
        // The input bar is visible again, so the screen has left selection mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chatInputBar).getVisibility());
        waitFor(() -> AppDataManager.messageDao().getMessages(group).size() == 1);
    }

    @Test
    public void forwardListsTheGroupsAndSendsMessagesAndPhotosWithTheCommentToTheChosenOne() throws Exception {
        // Ann and Bob both belong to Team, so Bob receives everything forwarded there.
        State.Group teamOnServer = group("Team");
        signIn();
        Group team = TestServer.keptGroup(teamOnServer.groupId);
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bobChat.addMessageFilter(capture(bobReceived));
        fromBob(MessageObj.MessageType.Photo, "{\"mediaId\":7,\"albumId\":\"1\",\"original\":{\"url\":\"u\"}}");
        fromBob(MessageObj.MessageType.Text, "menu of the day");
        ChatDialogActivity activity = open();
        // Mode 2 with the long-pressed photo at row 0. Tapping row 1 adds the text, and the picker
        // then lists both groups in order.
        select(activity, 2);
        activity.messageListView.performItemClick(row(activity, 1), 1, 1);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        ShadowAlertDialog picker = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Lunch", "Team"), Arrays.asList(picker.getItems()));
        picker.clickOnItem(1);
        // Mode 3 on the photo asks for a comment. The photo and the comment "looks good" become
        // the third and fourth messages in Team.
        select(activity, 3);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(comment).getView()).setText("looks good");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> AppDataManager.messageDao().getMessages(team).size() == 4);
        List<MessageObj> forwarded = AppDataManager.messageDao().getMessages(team);
        assertEquals(MessageObj.MessageType.Photo, forwarded.get(0).getMessageType());
        assertEquals("menu of the day", forwarded.get(1).getContent());
        assertEquals(MessageObj.MessageType.Photo, forwarded.get(2).getMessageType());
        assertEquals("looks good", forwarded.get(3).getContent());
        List<String> atBob = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            atBob.add(bobReceived.poll(10, TimeUnit.SECONDS));
        }
        // Positions 0 and 2 are the forwarded photos, so only the texts at 1 and 3 are compared.
        assertEquals(Arrays.asList("menu of the day", "looks good"), Arrays.asList(atBob.get(1), atBob.get(3)));
    }

    @Test
    public void recallTakesBackOnlyOwnMessagesHereAndAtTheOtherMembers() throws Exception {
        signIn();
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bobChat.addMessageFilter(capture(bobReceived));
        ChatDialogActivity activity = open();
        type(activity, "wrong chat, sorry");
        // Discards Ann's own text, so the next poll sees the recall event.
        bobReceived.poll(10, TimeUnit.SECONDS); // the text itself
        MessageObj fromBob = fromBob(MessageObj.MessageType.Text, "from Bob");
        waitFor(() -> activity.messageAdapter.getCount() == 2);
        MessageObj mine = activity.messageAdapter.getMessage(0);
        // Mode 1 with Ann's message at row 0, plus Bob's row 1. Only Ann's disappears, leaving one
        // row.
        select(activity, 1);
        activity.messageListView.performItemClick(row(activity, 1), 1, 1);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        assertEquals(1, activity.messageAdapter.getCount());
        JSONObject event = new JSONObject(bobReceived.poll(10, TimeUnit.SECONDS));
        assertEquals("chat.message.recalled", event.getString("eventType"));
        // With one message recalled, messageIds holds just that id.
        assertEquals(mine.getMessageId(), event.getString("messageIds"));

        // Bob takes his message back too: it goes from Ann's screen and device.
        new ApiClient().callApi("chat", "recallMessages", TestServer.params("token", bob.token,
                "groupId", String.valueOf(group.groupId), "messageIds", fromBob.getMessageId()));
        waitFor(() -> activity.messageAdapter.getCount() == 0 && AppDataManager.messageDao().getMessages(group).isEmpty());
    }

    @Test
    public void photosSavedToTheGroupAlbumAreCopiedThereOnTheServer() throws Exception {
        State.Album groupAlbum = album("Lunch photos");
        // Set before signIn, so the launcher loads the group with this album.
        lunch.albumId = groupAlbum.albumId;
        signIn();
        State.Media photo = media(album("Bob's"), "Photo", "noodles.jpg");
        fromBob(MessageObj.MessageType.Photo, photo.toJson(server.baseUrl).toString());
        ChatDialogActivity activity = open();
        // Mode 6 on Bob's photo copies it into the group album on the server. The copied bytes
        // must equal the original's.
        select(activity, 6);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        waitFor(() -> groupAlbum.media.size() == 1);
        assertArrayEquals(photo.data, groupAlbum.media.get(0).data);
    }

    @Test
    public void aVoiceMessageIsDownloadedScannedAndPlayedWithTheScreenKeptOn() throws Exception {
        signIn();
        State.Media voice = media(album("Bob's"), "Audio", "hello.m4a");
        fromBob(MessageObj.MessageType.Audio, voice.toJson(server.baseUrl).toString());
        ChatDialogActivity activity = open();
        File file = activity.messageAdapter.attachmentFile(activity.messageAdapter.getMessage(0));
        // Robolectric's media player needs info registered for a data source. Here that is a 3000
        // ms clip with no preparation delay, at the file path the adapter downloads to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(activity, 0).findViewById(R.id.chatMessageBubble).performClick();
        // Waiting on the keep-screen-on flag shows playback started. By then the file is
        // downloaded and has been passed to the media scanner.
        waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertArrayEquals(voice.data, Files.readAllBytes(file.toPath()));
        assertTrue(((TextView) row(activity, 0).findViewById(R.id.chatMessageText)).getText().toString().startsWith("Playing"));
    }

    @Test
    public void menuOpensTheGroupsScreensTheCallTheForumsAndAShortcut() throws Exception {
        // Only Ann is signed in; Bob acts through the API alone.
        launch();
        // Bob starts a forum topic in the group; its event brings it to Ann's app.
        long picnic = new JSONObject(new ApiClient().callApi("groupbulletin", "createTopic", TestServer.params("token", bob.token,
                "groupId", lunch.groupId, "topicType", "Topic", "title", "Picnic")).second).getJSONObject("result").getLong("topicId");
        // Waits until the topic's event has put it in Ann's topic store.
        waitFor(() -> AppDataManager.getTopicDao().getTopic(picnic) != null);
        ChatDialogActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.chatMenuBtn).performClick();
        Dialog menu = activity.menuDialog;
        // The member profile entry is hidden for a group chat.
        assertEquals(View.GONE, menu.findViewById(R.id.chatMenuMemberProfile).getVisibility());

        menu.findViewById(R.id.chatMenuVideos).performClick();
        ShadowActivity.IntentForResult videos = shadow.getNextStartedActivityForResult();
        // Videos opens for a result with request code 22.
        assertEquals(22, videos.requestCode);
        assertEquals(VideoListActivity.class.getName(), videos.intent.getComponent().getClassName());
        assertEquals(group.groupId, ((Group) videos.intent.getParcelableExtra("Group")).groupId);

        menu.findViewById(R.id.chatMenuOrders).performClick();
        Intent orders = shadow.getNextStartedActivity();
        assertEquals(DinBenDonListActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(group.groupId, ((Group) orders.getParcelableExtra("Group")).groupId);

        menu.findViewById(R.id.chatMenuGroupProfile).performClick();
        Intent profile = shadow.getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(group.groupId, ((Group) profile.getParcelableExtra("Group")).groupId);

        menu.findViewById(R.id.chatMenuFreeCall).performClick();
        Intent call = shadow.getNextStartedActivity();
        assertEquals("com.torletro.you.rtc.RTCActivity", call.getComponent().getClassName());
        assertEquals(group.groupId, ((Group) call.getParcelableExtra("GROUP")).groupId);
        // From the menu, Ann starts the call, and it is voice only.
        assertTrue(call.getBooleanExtra("INITIATOR", false));
        assertTrue(call.getBooleanExtra("VOICE_ONLY", false));

        menu.findViewById(R.id.chatMenuAddToHome).performClick();
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The pinned shortcut carries the group name and its chat id. That is the intent the end
        // of the test reopens.
        assertEquals("Lunch", pinned.get(0).getShortLabel().toString());
        assertEquals(group.chatId, pinned.get(0).getIntent().getLongExtra("chatId", 0));

        menu.findViewById(R.id.chatMenuForums).performClick();
        ListView topics = (ListView) activity.findViewById(R.id.chatTopicList);
        assertEquals(View.VISIBLE, topics.getVisibility());
        // Forums swaps the message page for the topic list, and the item at position 1 is the
        // Picnic topic.
        assertEquals(View.GONE, activity.findViewById(R.id.chatMessagePage).getVisibility());
        topics.performItemClick(null, 1, 0);
        Intent topic = shadow.getNextStartedActivity();
        assertEquals(DinBenDonContentActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(picnic, ((TopicObj) topic.getParcelableExtra("intent_topic")).getTopicId());

        // The home shortcut opens the group's chat.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ChatDialogActivity.class, pinned.get(0).getIntent()).setup();
        assertEquals("Lunch", ((TextView) controller.get().findViewById(R.id.chatTitle)).getText().toString());
        // A shortcut to a chat the app no longer keeps closes at once.
        ActivityController<ChatDialogActivity> gone = Robolectric.buildActivity(ChatDialogActivity.class,
                new Intent(pinned.get(0).getIntent()).putExtra("chatId", -1L)).create();
        assertTrue(gone.get().isFinishing());
        gone.destroy();
    }

    @Test
    public void aChatOpenedOverAnotherLeavesTheFirstShowingItsOwnGroup() throws Exception {
        State.Group hiking = group("Hiking");
        signIn();
        // Lunch is opened by chat id; Hiking is opened over it by a Group extra.
        ChatDialogActivity lunchChat = open();
        ActivityController<ChatDialogActivity> hikingChat = Robolectric.buildActivity(ChatDialogActivity.class,
                new Intent(Globals.getInstance(), ChatDialogActivity.class).putExtra("Group", TestServer.keptGroup(hiking.groupId))).setup();
        fromBob(MessageObj.MessageType.Text, "noon?");
        waitFor(() -> lunchChat.messageAdapter.getCount() == 1);
        // Bob's message to Lunch shows only in the Lunch screen.
        assertEquals(0, hikingChat.get().messageAdapter.getCount());
        hikingChat.pause().stop().destroy();
    }

    @Test
    public void oneToOneChatFetchesTheFriendAndOpensTheirProfile() throws Exception {
        // Set on the server before the screen opens, so the fetched friend carries this name.
        bob.displayName = "Bob";
        // No launch or chat sign-in: a one-to-one group with Bob is built locally, with its group
        // and chat id taken from the Lunch id.
        group = new Group();
        group.groupId = group.chatId = Long.parseLong(lunch.groupId);
        group.userId = bob.userId;
        ChatDialogActivity activity = open(new Intent(Globals.getInstance(), ChatDialogActivity.class).putExtra("Group", group));
        waitFor(() -> FriendManager.getInstance().getFriend(bob.userId) != null);
        activity.findViewById(R.id.chatMenuBtn).performClick();
        // A one-to-one chat hides the group profile and offers the member's profile.
        assertEquals(View.GONE, activity.menuDialog.findViewById(R.id.chatMenuGroupProfile).getVisibility());
        activity.menuDialog.findViewById(R.id.chatMenuMemberProfile).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Bob", ((Friend) profile.getParcelableExtra("friendObj")).getDisplayName());
        assertEquals("PROFILE_TYPE_VIEW_FRIEND", profile.getStringExtra("type"));
    }

    @Test
    public void leavingSavesTheDraftAndTheLastReadTimeAndRefreshesTheUnreadCount() throws Exception {
        signIn();
        MessageObj message = MessageFactory.create(lunch.groupId, MessageObj.MessageType.Text, "see you at noon", 0, null);
        bobChat.sendMessage(message);
        // Bob's message counts as one unread in Ann's app.
        waitFor(() -> UnreadCountManager.getInstance().getUnreadCount(group.chatId) == 1);
        ChatDialogActivity activity = open();
        ((EditText) activity.findViewById(R.id.chatInputEdit)).setText("on my way");
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the finished screen again.
        controller = null;
        waitFor(() -> UnreadCountManager.getInstance().getUnreadCount(group.chatId) == 0);
        Group saved = FriendManager.getGroupDao().getGroupByChatId(group.chatId);
        assertEquals("on my way", saved.draftText);
        // The last-read time becomes the send time of the newest message seen, here Bob's only
        // message.
        assertEquals(message.getSendTime().getTime(), saved.lastReadTime);

        // The group renamed on the server is kept again, its draft and last-read time with it.
        lunch.displayName = "Lunch at noon";
        Map<String, String> renamed = new HashMap<>();
        renamed.put("eventType", "group.display.name.updated");
        renamed.put("groupId", lunch.groupId);
        // The server pushes the rename event from Bob to Ann alone.
        server.push(renamed, bob.userId, Collections.singletonList(ann.userId));
        waitFor(() -> "Lunch at noon".equals(FriendManager.getGroupDao().getGroupByChatId(group.chatId).displayName));
        // Storing the renamed group again keeps its last-read time, and the reopened screen still
        // shows the draft.
        assertEquals(message.getSendTime().getTime(), FriendManager.getGroupDao().getGroupByChatId(group.chatId).lastReadTime);
        assertEquals("on my way", ((EditText) open().findViewById(R.id.chatInputEdit)).getText().toString());
    }

    @Test
    public void albumRowOpensThePhotoListWhichShowsSavesAndOpensThePhotos() throws Exception {
        // Made the group's album before signIn, so the album row appears in the chat's album tab.
        State.Album trip = album("Trip");
        lunch.albumId = trip.albumId;
        signIn();
        State.Media photo = media(trip, "Photo", "beach.jpg");
        State.Media video = media(trip, "Video", "waves.mp4");
        for (int i = 0; i < 20; i++) {
            // 1 + 1 + 20 media: 21 photos and 1 video.
            media(trip, "Photo", "more" + i + ".jpg");
        }
        ChatDialogActivity activity = open();
        activity.findViewById(R.id.chatTabAlbums).performClick();
        ListView albums = (ListView) activity.findViewById(R.id.chatAlbumList);
        // Two rows in the album list; position 1 is the Trip album.
        waitFor(() -> albums.getAdapter().getCount() == 2);
        albums.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult photos = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15, photos.requestCode);
        assertEquals("Trip", ((GroupAlbumObj) photos.intent.getSerializableExtra("album")).getAlbumName());

        PhotoListActivity photoList = Robolectric.buildActivity(PhotoListActivity.class, photos.intent).setup().get();
        ListView list = (ListView) photoList.findViewById(R.id.mediaList);
        // The photo list shows only the 21 photos, and position 0 is beach.jpg, the first one
        // created.
        waitFor(() -> list.getAdapter().getCount() == 21);
        list.performItemClick(null, 0, 0);
        Intent show = shadowOf(photoList).getNextStartedActivity();
        assertEquals(Long.parseLong(photo.mediaId), show.getLongExtra("mediaId", 0));
        Robolectric.buildActivity(ShowMediaActivity.class, show).setup();
        // Sharing saves all 21 photos into an album of type "Personal" on the server.
        photoList.findViewById(R.id.mediaListShareBtn).performClick();
        waitFor(() -> {
            synchronized (server.state) {   // the server changes its albums as it answers
                return server.state.albums.values().stream().anyMatch(a -> "Personal".equals(a.albumType) && a.media.size() == 21);
            }
        });

        VideoListActivity videoList = Robolectric.buildActivity(VideoListActivity.class,
                new Intent(Globals.getInstance(), VideoListActivity.class).putExtra("Group", group)).setup().get();
        ListView videos = (ListView) videoList.findViewById(R.id.mediaList);
        // The video list for the group holds only the one video.
        waitFor(() -> videos.getAdapter().getCount() == 1);
        videos.performItemClick(null, 0, 0);
        Intent play = shadowOf(videoList).getNextStartedActivity();
        // The playback URL is the server base URL, then "/media/file/", then the media id.
        assertEquals(server.baseUrl + "/media/file/" + video.mediaId, play.getStringExtra("video_playback_url"));
        Robolectric.buildActivity(VideoPlaybackActivity.class, play).setup();
    }

    @Test
    public void autoSendHelpersSendTheCountOfTextsAndEveryStickerOfEachPack() throws Exception {
        launch();
        ChatDialogActivity activity = open(new Intent(Globals.getInstance(), ChatDialogActivity.class)
                .putExtra("autoSendMessages", 2).putExtra("autoSendStickers", 100).putExtra("autoSendInterval", 1L));
        activity.findViewById(R.id.chatStickerBtn).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.chatStickerGrid);
        HashSet<String> offered = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            offered.add(String.valueOf(((StickerObj) grid.getAdapter().getItem(i)).getStickerId()));
        }
        // Expected rows: the 2 texts plus one for each sticker the panel offers.
        waitFor(() -> activity.messageAdapter.getCount() == 2 + offered.size());
        HashSet<String> stickers = new HashSet<>();
        int texts = 0;
        for (MessageObj message : activity.messageAdapter.messageList) {
            if (message.getMessageType() == MessageObj.MessageType.Sticker) {
                stickers.add(message.getField("stickerId"));
            } else if (message.getContent().startsWith("Auto sent message (")) {
                texts++;
            }
        }
        assertEquals(2, texts);
        assertEquals(offered, stickers);
    }

    /** The picture in the row's image once the image loader has put it there. */
    private static Bitmap shownPicture(View row) throws InterruptedException {
        ImageView image = (ImageView) row.findViewById(R.id.chatMessageImage);
        // The loader fills the image later, so this waits for a drawable before reading its
        // bitmap.
        waitFor(() -> image.getDrawable() != null);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void aStickerTappedInThePanelReachesTheOtherMemberAndShowsOnBothSides() throws Exception {
        signIn();
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bobChat.addMessageFilter(capture(bobReceived));
        ChatDialogActivity activity = open();
        activity.findViewById(R.id.chatStickerBtn).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.chatStickerGrid);
        // The last sticker in the panel is the one tapped.
        int last = grid.getAdapter().getCount() - 1;
        StickerObj sticker = (StickerObj) grid.getAdapter().getItem(last);
        grid.performItemClick(null, last, 0);
        JSONObject sent = new JSONObject(bobReceived.poll(10, TimeUnit.SECONDS));
        assertEquals(sticker.getStickerId(), sent.getLong("stickerId"));
        Bitmap picture = BitmapFactory.decodeStream(activity.getAssets().open(sticker.getUrl().substring("assets://".length())));
        assertTrue(picture.sameAs(shownPicture(row(activity, 0))));
        activity.findViewById(R.id.chatBottomPanelCloseBtn).performClick();
        // Closing the panel makes it invisible and deselects the sticker button.
        assertEquals(View.INVISIBLE, activity.bottomPanel.getVisibility());
        assertFalse(activity.findViewById(R.id.chatStickerBtn).isSelected());

        // Bob sends the same sticker back from his client: it shows in Ann's list as a sticker too.
        bobChat.sendMessage(MessageFactory.create(String.valueOf(group.groupId), MessageObj.MessageType.Sticker, sent.toString(), 0, null));
        waitFor(() -> activity.messageAdapter.getCount() == 2);
        assertTrue(picture.sameAs(shownPicture(row(activity, 1))));
    }

    @Test
    public void aReceivedPhotoShowsAsAThumbnailWhoseLongerSideIs150dp() throws Exception {
        signIn();
        State.Media photo = media(album("Bob's"), "Photo", "noodles.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 600 by 400 PNG replaces the media's bytes before Bob sends the photo.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        photo.data = png.toByteArray();
        ChatDialogActivity activity = open();
        bobChat.sendMessage(MessageFactory.create(String.valueOf(group.groupId), MessageObj.MessageType.Photo,
                photo.toJson(server.baseUrl).toString(), 0, null));
        waitFor(() -> activity.messageAdapter.getCount() == 1);
        View row = row(activity, 0);
        shownPicture(row);
        // Measured at an exact width of 480, so the thumbnail's own sizing decides its size.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        View thumbnail = row.findViewById(R.id.chatMessageImage);
        assertTrue(thumbnail instanceof PhotoThumbImageView);
        // at density 1
        assertEquals(150, thumbnail.getMeasuredWidth());
        // The longer side, 600, scales to 150, so the shorter becomes 400 × 150 / 600 = 100.
        assertEquals(100, thumbnail.getMeasuredHeight());
    }

    @Test
    public void callRecordsAndALocationFromTheOtherMemberReadAsWords() throws Exception {
        signIn();
        ChatDialogActivity activity = open();
        String groupId = String.valueOf(group.groupId);
        // The same object is reused. The second put of callId, status and duration overwrites the
        // first values.
        JSONObject call = new JSONObject().put("callerId", ann.userId).put("calleeId", bob.userId).put("callType", "voice");
        bobChat.sendMessage(MessageFactory.create(groupId, MessageObj.MessageType.Call,
                call.put("callId", "c1").put("status", "reject").put("duration", 0).toString(), 0, null));
        bobChat.sendMessage(MessageFactory.create(groupId, MessageObj.MessageType.Call,
                call.put("callId", "c2").put("status", "normal").put("duration", 65000).toString(), 0, null));
        bobChat.sendMessage(MessageFactory.create(groupId, MessageObj.MessageType.ShareLocation, "{\"lat\":49.7,\"lng\":16.3}", 0, null));
        waitFor(() -> activity.messageAdapter.getCount() == 3);
        // The declined call reads "Call declined". 65000 ms is 65 s, shown as 01:05. The location
        // shows its latitude and longitude.
        String[] words = {"Call declined", "Call answered (01:05)", "Location: 49.7, 16.3"};
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], ((TextView) row(activity, i).findViewById(R.id.chatMessageText)).getText().toString());
        }
    }
}
