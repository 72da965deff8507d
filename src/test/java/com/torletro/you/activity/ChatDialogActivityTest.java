package com.torletro.you.activity;

import static com.torletro.you.TestServer.waitFor;
import static com.torletro.you.chat.TestChat.capture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.chat.TestChat;
import com.torletro.you.chat.UnreadCountManager;
import com.torletro.you.database.DatabaseHelper;
import com.torletro.you.database.GroupAlbumObj;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dinbendon.DinBenDonContentActivity;
import com.torletro.you.dinbendon.DinBenDonListActivity;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;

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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {
    Server server;
    State.User ann, bob;
    ChatConnectionManager bobChat;
    ActivityController<ChatDialogActivity> controller;
    final Group group = new Group();

    @Before
    public void setUp() {
        group.groupId = 501;
        group.chatId = 9501;
        group.displayName = "Lunch";
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ChatConnectionManager.getInstance().disconnect();
        if (bobChat != null) {
            bobChat.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Ann (the app's user) and Bob, the group's members on the server stand-in, both signed in to chat. */
    private void signIn() throws Exception {
        server = TestServer.start();
        bob = server.state.tokens.get(TestServer.signUp(server));
        ann = server.state.tokens.get(TestServer.signUp(server));
        State.Group members = new State.Group();
        members.groupId = String.valueOf(group.groupId);
        members.members.addAll(Arrays.asList(ann.userId, bob.userId));
        server.state.groups.put(members.groupId, members);
        ChatConnectionManager.getInstance().authenticate(ann.tempId, ann.token, false, null);
        bobChat = TestChat.connect(bob);
    }

    private ChatDialogActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ChatDialogActivity.class, intent.putExtra("Group", group)).setup();
        return controller.get();
    }

    private ChatDialogActivity open() {
        return open(new Intent(Globals.getInstance(), ChatDialogActivity.class));
    }

    /** A message of the group kept on this device; mine ones were sent from here. */
    private MessageObj store(MessageObj.MessageType type, String content, boolean mine) {
        MessageObj message = MessageFactory.create(String.valueOf(group.groupId), type, content, 0, null);
        if (mine) {
            message.setSendStatus("2");
        }
        AppDataManager.getInstance().saveMessage(message);
        return message;
    }

    private static View row(ChatDialogActivity activity, int position) {
        return activity.messageAdapter.getView(position, null, activity.messageListView);
    }

    /** Long-presses the first message and picks the selection mode (index in chat_selection_modes). */
    private static void select(ChatDialogActivity activity, int mode) {
        ListView list = activity.messageListView;
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(mode);
    }

    private State.Media media(State.Album album, String type, String fileName) {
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
        State.Album album = new State.Album();
        album.albumId = server.state.newId();
        album.albumName = name;
        album.albumType = "Group";
        album.creatorId = bob.userId;
        album.groupId = String.valueOf(group.groupId);
        server.state.albums.put(album.albumId, album);
        return album;
    }

    @Test
    public void typedTextReachesTheOtherMemberAndTheirReplyShows() throws Exception {
        signIn();
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bobChat.addMessageFilter(capture(bobReceived));
        ChatDialogActivity activity = open();
        EditText input = (EditText) activity.findViewById(R.id.chatInputEdit);
        input.setText("hello Bob");
        activity.findViewById(R.id.chatSendBtn).performClick();
        assertEquals("", input.getText().toString());
        assertEquals("hello Bob", bobReceived.poll(10, TimeUnit.SECONDS));

        bobChat.sendMessage(MessageFactory.create(String.valueOf(group.groupId), MessageObj.MessageType.Text, "hi Ann", 0, null));
        waitFor(() -> activity.messageAdapter.getCount() == 2);
        assertEquals("hi Ann", ((TextView) row(activity, 1).findViewById(R.id.chatMessageText)).getText().toString());
    }

    @Test
    public void aTextTheConnectionCouldNotSendIsMarkedNotSent() throws Exception {
        ChatDialogActivity activity = open();
        ((EditText) activity.findViewById(R.id.chatInputEdit)).setText("anyone?");
        activity.findViewById(R.id.chatSendBtn).performClick();
        waitFor(() -> "3".equals(activity.messageAdapter.getMessage(0).getStatus()));
        assertEquals("Not sent", ((TextView) row(activity, 0).findViewById(R.id.chatMessageStatus)).getText().toString());
        waitFor(() -> "3".equals(AppDataManager.messageDao().getMessages(group).get(0).getStatus()));
    }

    @Test
    public void messagesDeletedInSelectionModeAreGoneAfterTheConfirm() throws Exception {
        store(MessageObj.MessageType.Text, "one", true);
        store(MessageObj.MessageType.Text, "two", false);
        ChatDialogActivity activity = open();
        select(activity, 0);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        assertEquals(2, activity.messageAdapter.getCount());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.messageAdapter.getCount());
        assertEquals("two", activity.messageAdapter.getMessage(0).getContent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chatInputBar).getVisibility());
        waitFor(() -> AppDataManager.messageDao().getMessages(group).size() == 1);
    }

    @Test
    public void forwardedMessagesAndPhotosWithTheCommentGoToTheChosenGroup() throws Exception {
        Group team = new Group();
        team.groupId = 502;
        team.displayName = "Team";
        FriendManager.getGroupDao().update("502", team, Arrays.asList("DisplayName"));
        store(MessageObj.MessageType.Photo, "{\"mediaId\":7,\"albumId\":\"1\",\"original\":{\"url\":\"u\"}}", false);
        store(MessageObj.MessageType.Text, "menu of the day", false);
        ChatDialogActivity activity = open();
        select(activity, 2);
        activity.messageListView.performItemClick(row(activity, 1), 1, 1);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        select(activity, 3);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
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
    }

    @Test
    public void recallTakesBackOnlyOwnMessagesHereAndAtTheOtherMembers() throws Exception {
        signIn();
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bobChat.addMessageFilter(capture(bobReceived));
        MessageObj mine = store(MessageObj.MessageType.Text, "wrong chat, sorry", true);
        MessageObj fromBob = store(MessageObj.MessageType.Text, "from Bob", false);
        ChatDialogActivity activity = open();
        select(activity, 1);
        activity.messageListView.performItemClick(row(activity, 1), 1, 1);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        assertEquals(1, activity.messageAdapter.getCount());
        JSONObject event = new JSONObject(bobReceived.poll(10, TimeUnit.SECONDS));
        assertEquals("chat.message.recalled", event.getString("eventType"));
        assertEquals(mine.getMessageId(), event.getString("messageIds"));

        // Bob takes his message back too: it goes from Ann's screen and device.
        new ApiClient().callApi("chat", "recallMessages", TestServer.params("token", bob.token,
                "groupId", String.valueOf(group.groupId), "messageIds", fromBob.getMessageId()));
        waitFor(() -> activity.messageAdapter.getCount() == 0 && AppDataManager.messageDao().getMessages(group).isEmpty());
    }

    @Test
    public void photosSavedToTheGroupAlbumAreCopiedThereOnTheServer() throws Exception {
        signIn();
        State.Album groupAlbum = album("Lunch photos");
        group.albumId = groupAlbum.albumId;
        State.Media photo = media(album("Bob's"), "Photo", "noodles.jpg");
        store(MessageObj.MessageType.Photo, photo.toJson(server.baseUrl).toString(), false);
        ChatDialogActivity activity = open();
        select(activity, 6);
        activity.findViewById(R.id.chatSelectionActionBtn).performClick();
        waitFor(() -> groupAlbum.media.size() == 1);
        assertArrayEquals(photo.data, groupAlbum.media.get(0).data);
    }

    @Test
    public void aVoiceMessageIsDownloadedScannedAndPlayedWithTheScreenKeptOn() throws Exception {
        signIn();
        State.Media voice = media(album("Bob's"), "Audio", "hello.m4a");
        store(MessageObj.MessageType.Audio, voice.toJson(server.baseUrl).toString(), false);
        ChatDialogActivity activity = open();
        File file = activity.messageAdapter.attachmentFile(activity.messageAdapter.getMessage(0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(activity, 0).findViewById(R.id.chatMessageBubble).performClick();
        waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertArrayEquals(voice.data, Files.readAllBytes(file.toPath()));
        assertTrue(((TextView) row(activity, 0).findViewById(R.id.chatMessageText)).getText().toString().startsWith("Playing"));
    }

    @Test
    public void menuOpensTheGroupsScreensTheCallTheForumsAndAShortcut() {
        AppDataManager.getTopicDao().insert(new TopicObj(77, group.groupId, "Topic", "Picnic", "", "1", 1000), TopicObj.getAllFields());
        ChatDialogActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.chatMenuBtn).performClick();
        Dialog menu = activity.menuDialog;
        assertEquals(View.GONE, menu.findViewById(R.id.chatMenuMemberProfile).getVisibility());

        menu.findViewById(R.id.chatMenuVideos).performClick();
        ShadowActivity.IntentForResult videos = shadow.getNextStartedActivityForResult();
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
        assertTrue(call.getBooleanExtra("INITIATOR", false));
        assertTrue(call.getBooleanExtra("VOICE_ONLY", false));

        menu.findViewById(R.id.chatMenuAddToHome).performClick();
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("Lunch", pinned.get(0).getShortLabel().toString());
        assertEquals(group.chatId, pinned.get(0).getIntent().getLongExtra("chatId", 0));

        menu.findViewById(R.id.chatMenuForums).performClick();
        ListView topics = (ListView) activity.findViewById(R.id.chatTopicList);
        assertEquals(View.VISIBLE, topics.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chatMessagePage).getVisibility());
        topics.performItemClick(null, 1, 0);
        Intent topic = shadow.getNextStartedActivity();
        assertEquals(DinBenDonContentActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(77, ((TopicObj) topic.getParcelableExtra("intent_topic")).getTopicId());
    }

    @Test
    public void oneToOneChatFetchesTheFriendAndOpensTheirProfile() throws Exception {
        signIn();
        bob.displayName = "Bob";
        group.userId = bob.userId;
        ChatDialogActivity activity = open();
        waitFor(() -> FriendManager.getInstance().getFriend(bob.userId) != null);
        activity.findViewById(R.id.chatMenuBtn).performClick();
        assertEquals(View.GONE, activity.menuDialog.findViewById(R.id.chatMenuGroupProfile).getVisibility());
        activity.menuDialog.findViewById(R.id.chatMenuMemberProfile).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Bob", ((Friend) profile.getParcelableExtra("friendObj")).getDisplayName());
        assertEquals("PROFILE_TYPE_VIEW_FRIEND", profile.getStringExtra("type"));
    }

    @Test
    public void leavingSavesTheDraftAndTheLastReadTimeAndRefreshesTheUnreadCount() throws Exception {
        FriendManager.getGroupDao().update(String.valueOf(group.groupId), group, Arrays.asList("LastRead"));
        MessageObj message = store(MessageObj.MessageType.Text, "see you at noon", false);
        UnreadCountManager.getInstance().refresh(group.chatId);
        assertEquals(1, UnreadCountManager.getInstance().getUnreadCount(group.chatId));
        ChatDialogActivity activity = open();
        ((EditText) activity.findViewById(R.id.chatInputEdit)).setText("on my way");
        controller.pause().stop().destroy();
        controller = null;
        waitFor(() -> UnreadCountManager.getInstance().getUnreadCount(group.chatId) == 0);
        Group saved = FriendManager.getGroupDao().getGroupByChatId(group.chatId);
        assertEquals("on my way", saved.draftText);
        assertEquals(message.getSendTime().getTime(), saved.lastReadTime);

        assertEquals("on my way", ((EditText) open().findViewById(R.id.chatInputEdit)).getText().toString());
    }

    @Test
    public void albumRowOpensThePhotoListWhichShowsSavesAndOpensThePhotos() throws Exception {
        signIn();
        State.Album trip = album("Trip");
        State.Media photo = media(trip, "Photo", "beach.jpg");
        State.Media video = media(trip, "Video", "waves.mp4");
        for (int i = 0; i < 20; i++) {
            media(trip, "Photo", "more" + i + ".jpg");
        }
        ChatDialogActivity activity = open();
        activity.findViewById(R.id.chatTabAlbums).performClick();
        ListView albums = (ListView) activity.findViewById(R.id.chatAlbumList);
        waitFor(() -> albums.getAdapter().getCount() == 2);
        albums.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult photos = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15, photos.requestCode);
        assertEquals("Trip", ((GroupAlbumObj) photos.intent.getSerializableExtra("album")).getAlbumName());

        PhotoListActivity photoList = Robolectric.buildActivity(PhotoListActivity.class, photos.intent).setup().get();
        ListView list = (ListView) photoList.findViewById(R.id.mediaList);
        waitFor(() -> list.getAdapter().getCount() == 21);
        list.performItemClick(null, 0, 0);
        Intent show = shadowOf(photoList).getNextStartedActivity();
        assertEquals(Long.parseLong(photo.mediaId), show.getLongExtra("mediaId", 0));
        Robolectric.buildActivity(ShowMediaActivity.class, show).setup();
        photoList.findViewById(R.id.mediaListShareBtn).performClick();
        waitFor(() -> server.state.albums.values().stream().anyMatch(a -> "Personal".equals(a.albumType) && a.media.size() == 21));

        group.albumId = trip.albumId;
        VideoListActivity videoList = Robolectric.buildActivity(VideoListActivity.class,
                new Intent(Globals.getInstance(), VideoListActivity.class).putExtra("Group", group)).setup().get();
        ListView videos = (ListView) videoList.findViewById(R.id.mediaList);
        waitFor(() -> videos.getAdapter().getCount() == 1);
        videos.performItemClick(null, 0, 0);
        Intent play = shadowOf(videoList).getNextStartedActivity();
        assertEquals(server.baseUrl + "/media/file/" + video.mediaId, play.getStringExtra("video_playback_url"));
        Robolectric.buildActivity(VideoPlaybackActivity.class, play).setup();
    }

    @Test
    public void autoSendHelpersSendTheCountOfTextsAndEveryStickerOfEachPack() throws Exception {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        for (long[] sticker : new long[][] {{11, 1}, {21, 2}, {22, 2}}) {
            ContentValues pack = new ContentValues();
            pack.put("PackId", sticker[1]);
            db.insertWithOnConflict("sticker_packs", null, pack, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues values = new ContentValues();
            values.put("StickerId", sticker[0]);
            values.put("PackId", sticker[1]);
            values.put("Url", "http://127.0.0.1:1/sticker" + sticker[0]);
            db.insert("stickers", null, values);
        }
        ChatDialogActivity activity = open(new Intent(Globals.getInstance(), ChatDialogActivity.class)
                .putExtra("autoSendMessages", 2).putExtra("autoSendStickers", 3).putExtra("autoSendInterval", 1L));
        waitFor(() -> activity.messageAdapter.getCount() == 5);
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
        assertEquals(new HashSet<>(Arrays.asList("11", "21", "22")), stickers);

        // The sticker panel sends the sticker tapped, and closes again.
        activity.findViewById(R.id.chatStickerBtn).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.chatStickerGrid);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        assertEquals("22", activity.messageAdapter.getMessage(5).getField("stickerId"));
        activity.findViewById(R.id.chatBottomPanelCloseBtn).performClick();
        assertEquals(View.INVISIBLE, activity.bottomPanel.getVisibility());
        assertFalse(activity.findViewById(R.id.chatStickerBtn).isSelected());
    }
}
