/*
 * Runs a group or one-to-one chat screen. It finds the group from the passed parcel or a stored
 * chat id, restores the stored draft and last-read time, and loads the stored messages into
 * MessageAdapter. Further messages then show as the chat connection and the event bus report them.
 * The shown messages live in both the adapter's list and messageMap, which are changed together
 * under messageLock, so one id shows once. Outgoing messages are shown first, then saved and sent
 * in order on singleExecutor, while albums load on networkExecutor and hand their results back to
 * the UI thread. A long press on a message opens a selection mode, and the selection bar's button
 * acts on the checked rows.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseActivity;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.chat.CallMessageFilter;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.chat.ChatMessage;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.database.GroupAlbumObj;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.dinbendon.DinBenDonContentActivity;
import com.torletro.you.event.EventBus;
import com.torletro.you.event.EventListener;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendApi;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.utility.AudioPlayer;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.LoadImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * The chat screen of a group (extra "Group"; a home-screen shortcut gives "chatId"): its messages
 * with the input bar and the sticker panel, the group's albums and its forum topics (tabs), the
 * menu, and the selection modes that act on the messages the user checks. Messages go out through
 * ChatConnectionManager, and the other members' messages show as they arrive. On leave the draft
 * and the last-read time are saved and the unread count refreshed. A start with the extras
 * "autoSendMessages" / "autoSendStickers" (a count) and "autoSendInterval" (ms) sends test traffic.
 */
public class ChatDialogActivity extends BaseActivity {
    /**
     * What the chat screen does with the messages the user checks: nothing (NORMAL), or the action
     * of one selection mode.
     */
    public enum ChatDialogMode {
        /**
         * The order matters: the long-press menu maps its choice index to values()[which + 1], and
         * setDialogMode reads the button label at ordinal() - 1. So the menu's first entry (0)
         * gives DELETE (ordinal 1), whose label is entry 0 again, and each mode after NORMAL must
         * match its entry in chat_selection_modes.
         */
        NORMAL, DELETE, RECALL, FORWARD, FORWARD_PHOTO_WITH_COMMENT, SAVETOMYDEVICE, SAVETOMYALBUM, SAVETOGROUPABLUM
    }

    /** The chat screen's tabs: the messages, the group's albums and its forum topics. */
    public enum Tab {
        /**
         * Each constant has a button in tabButtons, and switchTab shows the page of the chosen one
         * and hides the other two.
         */
        Messages, Albums, Bulletins
    }

    private static final String TAG = "ChatDialogActivity";
    Group group;
    static final ThreadGroup networkThreadGroup = new ThreadGroup("Network AsyncTask");
    static final ThreadGroup singleThreadGroup = new ThreadGroup("Single AsyncTask");
    /**
     * Album loading runs on this pool, which grows as needed, so a slow server reply does not hold
     * up the UI thread or the save-and-send queue.
     */
    static final Executor networkExecutor = Executors.newCachedThreadPool(new ChatDialogActivity$1());
    /** Saves and sends, one task at a time in call order. */
    static final Executor singleExecutor = Executors.newSingleThreadExecutor(new ChatDialogActivity$20());

    MessageAdapter messageAdapter;
    /**
     * Maps message ids to shown messages. In the code here it is changed together with the
     * adapter's messageList, and only inside messageLock, so a message that turns up again under
     * the same id is added once.
     */
    final Map<String, MessageObj> messageMap = new HashMap<>();
    final Object messageLock = new Object();
    ListView messageListView;
    /**
     * MessageAdapter.getView reads this to show check marks and to turn off attachment taps while
     * a selection is open.
     */
    ChatDialogMode dialogMode = ChatDialogMode.NORMAL;
    Dialog menuDialog;
    View bottomPanel;
    Timer playbackTimer;
    /**
     * The voice message that is playing or waiting for its download; its row shows the time
     * elapsed since playbackStart.
     */
    MessageObj playingMessage;
    long playbackStart;
    /**
     * Pause in milliseconds between auto-sent test messages, replaced by the autoSendInterval
     * extra when given.
     */
    long autoSendInterval = 1000;
    ArrayAdapter<GroupAlbumObj> albumAdapter;
    ArrayAdapter<TopicObj> topicAdapter;
    final ApiClient apiClient = new ApiClient(2);
    final AudioPlayer audioPlayer = new AudioPlayer();

    private EditText inputEdit;
    private View messagePage, inputBar, selectionBar, stickerButton;
    private Button selectionActionButton;
    private ListView albumListView, topicListView;
    private ArrayAdapter<StickerObj> stickerAdapter;
    private final Map<Tab, View> tabButtons = new HashMap<>();
    private FriendApi friendApi;
    /**
     * Kept so that onDestroy removes the very instance onCreate registered.
     */
    private ChatDialogActivity$100 resultListener;

    /** Shows the group's messages that the chat connection receives. */
    private final CallMessageFilter incomingMessages = new CallMessageFilter() {
        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public String filterMessage(ChatMessage chatMessage) {
            // Shows only messages that have a type other than RTC and whose group id equals this
            // group's, compared as text.
            final MessageObj message = chatMessage.getMessage(chatMessage.getMessageId());
            if (message.getMessageType() != null && message.getMessageType() != MessageObj.MessageType.RTC
                    && String.valueOf(group.groupId).equals(message.getGroupId())) {
                // The adapter and the list view are touched only on the UI thread, so the add is
                // posted there.
                runOnUiThread(() -> addMessage(message));
            }
            return null;
        }

        @Override
        public void onMessageSent(ChatMessage message) {
        }
    };

    /** Messages of this group that their sender recalled ("chat.message.recalled", "messageIds"). */
    private final EventListener recallListener = new EventListener() {
        @Override
        public boolean onEvent(ChatMessage message, Map<String, String> event) {
            // Events of any other type, and recalls in other groups, are not handled here.
            if (!"chat.message.recalled".equals(event.get("eventType"))
                    || !String.valueOf(group.groupId).equals(event.get("groupId"))) {
                return false;
            }
            // The ids arrive as one comma-joined string, so "a,b" becomes ["a", "b"], the same
            // form recallMessages sends to the server.
            final List<String> ids = Arrays.asList(TextUtils.split(event.get("messageIds"), ","));
            runOnUiThread(() -> {
                // Ids not shown on this screen are skipped, so a recall of messages that were not
                // loaded here changes nothing.
                List<MessageObj> recalled = new ArrayList<>();
                synchronized (messageLock) {
                    for (String id : ids) {
                        if (messageMap.containsKey(id)) {
                            recalled.add(messageMap.get(id));
                        }
                    }
                }
                // Recalled messages leave the list, messageMap and the local store through the
                // same path as a user's delete.
                messageAdapter.deleteMessages(recalled);
            });
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Group extra = intent.getParcelableExtra("Group");
        // A shortcut start carries only chatId, which is 0 when absent, and the group is looked up
        // among the stored groups.
        group = extra != null ? extra : FriendManager.getGroupDao().getGroupByChatId(intent.getLongExtra("chatId", 0));
        // A shortcut's chat that is no longer kept (the group was left) has nothing to show.
        if (group == null) {
            finish();
            return;
        }
        // The stored copy's draft and last-read time replace the passed group's, so text typed
        // before an earlier leave comes back.
        Group stored = FriendManager.getGroupDao().getGroupByChatId(group.chatId);
        if (stored != null) {
            group.draftText = stored.draftText;
            group.lastReadTime = stored.lastReadTime;
        }
        setContentView(R.layout.activity_chat_dialog);
        ((TextView) findViewById(R.id.chatTitle)).setText(group.displayName);
        showAvatar((ImageView) findViewById(R.id.chatAvatar));
        findViewById(R.id.chatMenuBtn).setOnClickListener(v -> showMenu());

        messagePage = findViewById(R.id.chatMessagePage);
        inputBar = findViewById(R.id.chatInputBar);
        selectionBar = findViewById(R.id.chatSelectionBar);
        inputEdit = (EditText) findViewById(R.id.chatInputEdit);
        inputEdit.setText(group.draftText);
        findViewById(R.id.chatSendBtn).setOnClickListener(v -> sendInput());
        stickerButton = findViewById(R.id.chatStickerBtn);
        // Opening the panel also refills the sticker grid.
        stickerButton.setOnClickListener(v -> {
            bottomPanel.setVisibility(View.VISIBLE);
            setBottomPanelShown(true);
        });
        bottomPanel = findViewById(R.id.chatBottomPanel);
        findViewById(R.id.chatBottomPanelCloseBtn).setOnClickListener(new ChatDialogActivity$106(this));
        stickerAdapter = new ArrayAdapter<StickerObj>(this, R.layout.view_item_chat_sticker) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.view_item_chat_sticker, parent, false));
                LoadImageUtils.loadSticker(ChatDialogActivity.this, getItem(position), view);
                return view;
            }
        };
        GridView stickerGrid = (GridView) findViewById(R.id.chatStickerGrid);
        stickerGrid.setAdapter(stickerAdapter);
        // A sticker tap sends at once, with sequence 0 and no notify time, like typed text.
        stickerGrid.setOnItemClickListener((parent, view, position, id) -> sendSticker(stickerAdapter.getItem(position), 0, null));

        messageListView = (ListView) findViewById(R.id.chatMessageList);
        messageAdapter = new MessageAdapter(this);
        messageListView.setAdapter(messageAdapter);
        messageListView.setOnItemClickListener(new ChatDialogActivity$107(this));
        // Only in NORMAL mode does a long press offer the selection modes, and the pressed row
        // starts checked.
        messageListView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (dialogMode != ChatDialogMode.NORMAL) {
                return false;
            }
            AlertDialogFactory.createBuilder(this).setItems(R.array.chat_selection_modes, (dialog, which) ->
                    setDialogMode(ChatDialogMode.values()[which + 1], position)).show();
            return true;
        });
        selectionActionButton = (Button) findViewById(R.id.chatSelectionActionBtn);
        selectionActionButton.setOnClickListener(new ChatDialogActivity$104(this));
        findViewById(R.id.chatSelectionCancelBtn).setOnClickListener(new ChatDialogActivity$105(this));
        // Stored messages also go through addMessage, so they enter messageMap and later arrivals
        // with the same id are ignored.
        for (MessageObj message : AppDataManager.messageDao().getMessages(group)) {
            addMessage(message);
        }

        albumListView = (ListView) findViewById(R.id.chatAlbumList);
        // Both lists show one text line per item: albums by their name, topics by their title.
        albumAdapter = rowAdapter(GroupAlbumObj::getAlbumName);
        setUpList(albumListView, R.string.chat_tab_albums, albumAdapter);
        albumListView.setOnItemClickListener(new ChatDialogActivity$2(this));
        topicListView = (ListView) findViewById(R.id.chatTopicList);
        topicAdapter = rowAdapter(TopicObj::getTitle);
        setUpList(topicListView, R.string.chat_tab_bulletins, topicAdapter);
        topicListView.setOnItemClickListener(new ChatDialogActivity$18(this));
        tabButtons.put(Tab.Messages, findViewById(R.id.chatTabMessages));
        tabButtons.put(Tab.Albums, findViewById(R.id.chatTabAlbums));
        tabButtons.put(Tab.Bulletins, findViewById(R.id.chatTabBulletins));
        for (final Tab tab : Tab.values()) {
            tabButtons.get(tab).setOnClickListener(v -> switchTab(tab, false));
        }
        // The messages tab shows first; albums and topics load the first time their tab opens.
        switchTab(Tab.Messages, false);

        audioPlayer.setListener(new ChatDialogActivity$103(this));
        resultListener = new ChatDialogActivity$100(this);
        // Registered after the stored messages are listed, so new arrivals join them at the end.
        ChatConnectionManager.getInstance().addMessageResultListener(resultListener);
        ChatConnectionManager.getInstance().addMessageFilter(incomingMessages);
        EventBus.getInstance().register(recallListener);

        // With no extra, the 1000 ms default stays.
        autoSendInterval = intent.getLongExtra("autoSendInterval", autoSendInterval);
        // Each positive count starts its own thread; a start without these extras sends nothing.
        if (intent.getIntExtra("autoSendMessages", 0) > 0) {
            new Thread(new ChatDialogActivity$19(this, intent.getIntExtra("autoSendMessages", 0))).start();
        }
        if (intent.getIntExtra("autoSendStickers", 0) > 0) {
            new Thread(new ChatDialogActivity$21(this, intent.getIntExtra("autoSendStickers", 0))).start();
        }
    }

    /** A list of items shown one line each, the item's name. */
    private <T> ArrayAdapter<T> rowAdapter(final Function<T, String> name) {
        // ArrayAdapter's own getView inflates view_item_chat_row and treats its root as a
        // TextView. The text is then replaced by the item's name from the given function instead
        // of toString.
        return new ArrayAdapter<T>(this, R.layout.view_item_chat_row) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(name.apply(getItem(position)));
                return view;
            }
        };
    }

    /** The list's header row (position 0, which the row clicks skip) names it. */
    private void setUpList(ListView list, int title, ArrayAdapter<?> adapter) {
        // The header comes from the same row layout and is not selectable. This makes list
        // positions one more than adapter indexes: adapter item 0 sits at list position 1.
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.view_item_chat_row, list, false);
        header.setText(title);
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        list.addHeaderView(header, null, false);
        list.setAdapter(adapter);
    }

    /** Leaving saves the draft and the last-read time, then refreshes the unread count. */
    @Override
    protected void onPause() {
        super.onPause();
        // The draft is read from the input here, on the UI thread; the task queued on
        // singleExecutor runs after any earlier saves and sends.
        group.draftText = inputEdit.getText().toString();
        new ChatDialogActivity$10(this, true).executeOnExecutor(singleExecutor, new Void[0]);
    }

    @Override
    protected void onDestroy() {
        // Each listener onCreate registered is removed here, so the connection and the event bus
        // stop reaching this closed screen.
        ChatConnectionManager.getInstance().removeMessageResultListener(resultListener);
        ChatConnectionManager.getInstance().removeMessageFilter(incomingMessages);
        EventBus.getInstance().unregister(recallListener);
        audioPlayer.stop();
        apiClient.shutdown();
        // friendApi exists only when showAvatar had to fetch the peer's info.
        if (friendApi != null) {
            friendApi.release();
        }
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        super.onDestroy();
    }

    Activity getActivity() {
        return this;
    }

    /** The chat's picture: the group's, or the friend's of a one-to-one chat (fetched when not stored). */
    private void showAvatar(ImageView avatarView) {
        // A null userId marks a group chat, whose picture comes from its avatarUrl.
        if (group.userId == null) {
            LoadImageUtils.loadImage(group.avatarUrl, avatarView);
            return;
        }
        Friend friend = FriendManager.getInstance().getFriend(group.userId);
        if (friend != null) {
            LoadImageUtils.loadAvatar(this, friend, avatarView);
        } else {
            // The peer is not among the stored friends, so the user info is fetched with the
            // session token, and the result handler gets avatarView.
            friendApi = new FriendApi(this);
            friendApi.sendRequest("user", "userInfo", Arrays.asList(new RequestParam("token", Globals.getInstance().getToken()),
                    new RequestParam("userId", group.userId)), new ChatDialogActivity$101(this, avatarView));
        }
    }

    private void showMenu() {
        // The dialog is built on the first open and reused after that; onDestroy dismisses it.
        if (menuDialog == null) {
            menuDialog = AlertDialogFactory.createDialog(this);
            menuDialog.setContentView(R.layout.dialog_chat_menu);
            menuDialog.findViewById(R.id.chatMenuVideos).setOnClickListener(new ChatDialogActivity$11(this));
            menuDialog.findViewById(R.id.chatMenuForums).setOnClickListener(new ChatDialogActivity$12(this));
            menuDialog.findViewById(R.id.chatMenuOrders).setOnClickListener(new ChatDialogActivity$13(this));
            menuDialog.findViewById(R.id.chatMenuGroupProfile).setOnClickListener(new ChatDialogActivity$14(this));
            menuDialog.findViewById(R.id.chatMenuMemberProfile).setOnClickListener(new ChatDialogActivity$15(this));
            // A one-to-one chat (the peer's userId) shows the member's profile, a group its own.
            menuDialog.findViewById(group.userId == null ? R.id.chatMenuMemberProfile : R.id.chatMenuGroupProfile).setVisibility(View.GONE);
            menuDialog.findViewById(R.id.chatMenuFreeCall).setOnClickListener(new ChatDialogActivity$16(this));
            menuDialog.findViewById(R.id.chatMenuAddToHome).setOnClickListener(new ChatDialogActivity$17(this));
        }
        menuDialog.show();
    }

    void showGroupProfile() {
        startActivity(new Intent(this, GroupInfoActivity.class).putExtra("Group", group));
    }

    void showMemberProfile() {
        // The peer is looked up among the stored friends at tap time.
        startActivity(new Intent(this, FriendProfileActivity.class)
                .putExtra("friendObj", FriendManager.getInstance().getFriend(group.userId))
                .putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_VIEW_FRIEND.name()));
    }

    /** A launcher icon that opens this chat again. */
    void addShortcutToHome() {
        // onCreate reads this chatId when no Group extra is given.
        Intent open = new Intent(this, ChatDialogActivity.class).setAction(Intent.ACTION_VIEW).putExtra("chatId", group.chatId);
        // The shortcut id is "chat" plus the chat id, so chat 42 gives "chat42" and each chat
        // keeps one id.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "chat" + group.chatId).setShortLabel(group.displayName)
                .setIcon(Icon.createWithResource(this, R.drawable.pic_default)).setIntent(open).build();
        getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
    }

    void resetInputPanel() {
        // Only an open sticker panel is closed, while the soft keyboard is hidden in either case.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            bottomPanel.setVisibility(View.GONE);
            setBottomPanelShown(false);
        }
        CLUtility.setSoftKeyboardVisible(this, false);
    }

    /** The sticker panel shows the stickers of every pack. */
    void setBottomPanelShown(boolean shown) {
        stickerButton.setSelected(shown);
        if (shown) {
            // The grid is rebuilt on each opening, pack after pack, so packs stored since the last
            // opening also show.
            stickerAdapter.clear();
            for (StickerPackObj pack : FriendManager.getStickerPackHelper().getAll()) {
                stickerAdapter.addAll(FriendManager.getStickerHelper().getStickers(pack.getPackId()));
            }
        }
    }

    void switchTab(Tab tab, boolean reload) {
        // Exactly one page is visible, and only its button is selected.
        messagePage.setVisibility(tab == Tab.Messages ? View.VISIBLE : View.GONE);
        albumListView.setVisibility(tab == Tab.Albums ? View.VISIBLE : View.GONE);
        topicListView.setVisibility(tab == Tab.Bulletins ? View.VISIBLE : View.GONE);
        for (Map.Entry<Tab, View> button : tabButtons.entrySet()) {
            button.getValue().setSelected(button.getKey() == tab);
        }
        // Albums come from the server, off the UI thread, when the list is empty or a reload is
        // asked for. Topics are read from the local store directly on this thread.
        if (tab == Tab.Albums && (reload || albumAdapter.isEmpty())) {
            networkExecutor.execute(this::loadAlbums);
        } else if (tab == Tab.Bulletins && (reload || topicAdapter.isEmpty())) {
            topicAdapter.clear();
            topicAdapter.addAll(AppDataManager.getTopicDao().getTopics(group.groupId));
        }
    }

    /** album.listAlbums: {"results": [{"albumId", "albumName", "albumType", "creatorId", "lastModified" (s), "numberOfMedia"}]} */
    private void loadAlbums() {
        // Runs on networkExecutor. reply.first is logged as the status and reply.second is parsed
        // as the body.
        Pair<String, String> reply = apiClient.callApi("album", "listAlbums", Arrays.asList(
                new RequestParam("token", Globals.getInstance().getToken()), new RequestParam("groupId", String.valueOf(group.groupId))));
        final List<GroupAlbumObj> albums = new ArrayList<>();
        try {
            JSONArray results = new JSONObject(reply.second).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject album = results.getJSONObject(i);
                // lastModified comes in seconds and is kept in milliseconds, so 60 becomes 60000.
                albums.add(new GroupAlbumObj(-1, String.valueOf(group.groupId), album.getString("albumId"), album.getString("albumName"),
                        album.getLong("lastModified") * 1000, album.getInt("numberOfMedia"), album.getString("creatorId"),
                        album.getString("albumType")));
            }
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "[album.listAlbums] status " + reply.first + ": " + reply.second);
            return;
        }
        // The list is replaced on the UI thread in one step, so a partly parsed reply is not
        // shown.
        runOnUiThread(() -> {
            albumAdapter.clear();
            albumAdapter.addAll(albums);
        });
    }

    void openTopic(TopicObj topic) {
        startActivity(new Intent(this, DinBenDonContentActivity.class).putExtra("Group", group)
                .putExtra("intent_topic", (Parcelable) topic));
    }

    /** NORMAL ends the selection; any other mode starts it with the row at position checked. */
    void setDialogMode(ChatDialogMode mode, int position) {
        dialogMode = mode;
        boolean selecting = mode != ChatDialogMode.NORMAL;
        // Old checks are cleared before the choice mode changes. Leaving a mode drops every check,
        // and entering one starts with only the pressed row checked.
        messageListView.clearChoices();
        messageListView.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        if (selecting) {
            messageListView.setItemChecked(position, true);
            // The label index is ordinal() - 1 because NORMAL has no entry: DELETE (1) shows entry
            // 0.
            selectionActionButton.setText(getResources().getStringArray(R.array.chat_selection_modes)[mode.ordinal() - 1]);
        }
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        inputBar.setVisibility(selecting ? View.GONE : View.VISIBLE);
        onSelectionChanged();
        // The redraw makes every row show or hide its check mark and update its tap handling for
        // the new mode.
        messageAdapter.notifyDataSetChanged();
    }

    void onSelectionChanged() {
        // The action button works only while at least one row is checked.
        selectionActionButton.setEnabled(messageListView.getCheckedItemCount() > 0);
    }

    private void sendInput() {
        // The text is trimmed, so "  hi " sends "hi". Blank input sends nothing and stays in the
        // box.
        String text = inputEdit.getText().toString().trim();
        if (!text.isEmpty()) {
            sendMessage(MessageObj.MessageType.Text, text, 0, null);
            inputEdit.setText("");
        }
    }

    public void sendMessage(MessageObj.MessageType type, String content, int seq, Date notifyTime) {
        // Every outgoing kind goes through send with this group's id.
        send(MessageFactory.create(String.valueOf(group.groupId), type, content, seq, notifyTime));
    }

    /** A sticker message holds {"stickerId", "packId", "url"}. */
    public void sendSticker(StickerObj sticker, int seq, Date notifyTime) {
        try {
            sendMessage(MessageObj.MessageType.Sticker, new JSONObject().put("stickerId", sticker.getStickerId())
                    .put("packId", sticker.getPackId()).put("url", sticker.getUrl()).toString(), seq, notifyTime);
        } catch (JSONException e) {
            // The checked JSONException is rethrown as an unchecked one, so a sticker that cannot
            // be encoded is not sent.
            throw new IllegalStateException(e);
        }
    }

    /** Shows the message when it is this group's, then saves and sends it; $100 hears how that went. */
    void send(final MessageObj message) {
        // Any non-null send status makes the row count as outgoing, so MessageAdapter draws it on
        // the right.
        message.setSendStatus("2");
        // Messages forwarded to another group are sent but not shown on this screen.
        if (String.valueOf(group.groupId).equals(message.getGroupId())) {
            addMessage(message);
        }
        // Saving comes before sending in the same task, and the single-thread queue keeps messages
        // in the order send was called.
        singleExecutor.execute(() -> {
            AppDataManager.getInstance().saveMessage(message);
            ChatConnectionManager.getInstance().sendMessage(message);
        });
    }

    void addMessage(MessageObj message) {
        synchronized (messageLock) {
            // A repeated id is ignored, so a message delivered again appears only once.
            if (messageMap.containsKey(message.getMessageId())) {
                return;
            }
            messageMap.put(message.getMessageId(), message);
            messageAdapter.messageList.add(message);
        }
        // refreshView also saves any message flagged by needsUpdate.
        refreshView();
        // Each add scrolls to the newest message at the bottom.
        messageListView.setSelection(messageAdapter.getCount() - 1);
    }

    /** Saves the messages whose shown copy changed, and redraws the list. */
    void refreshView() {
        synchronized (messageLock) {
            // Runs under messageLock, so no add or delete changes the list during the walk.
            for (MessageObj message : messageAdapter.messageList) {
                if (message.needsUpdate()) {
                    messageAdapter.updateMessage(message);
                }
            }
        }
        messageAdapter.notifyDataSetChanged();
    }

    /** A voice message plays from its file on this device, which is downloaded first when missing. */
    void playVoice(MessageObj message) {
        // Any playing voice stops first. playingMessage is set before a download starts, so
        // onAttachmentDownloaded can tell the awaited message from other downloads.
        audioPlayer.stop();
        playingMessage = message;
        File file = messageAdapter.attachmentFile(message);
        // The file comes from attachmentFile, the same path that download writes to.
        if (file.isFile()) {
            startPlayback(file);
        } else {
            messageAdapter.download(message);
        }
    }

    private void startPlayback(File file) {
        playbackStart = System.currentTimeMillis();
        playbackTimer = new Timer();
        // A redraw every second, the first one after a second, updates the elapsed time shown
        // while audio plays.
        playbackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(messageAdapter::notifyDataSetChanged);
            }
        }, 1000, 1000);
        audioPlayer.play(file.getPath());
    }

    /** The attachment is on this device now: the voice message waiting for it plays. */
    void onAttachmentDownloaded(final MessageObj message) {
        runOnUiThread(() -> {
            // Only the message last chosen for playback starts playing. Any other download, such
            // as a save to this device, shows the saved notice, and so does an earlier voice if
            // another was tapped meanwhile.
            if (message == playingMessage) {
                startPlayback(messageAdapter.attachmentFile(message));
            } else {
                CLUtility.showMessage(this, getString(R.string.chat_saved));
            }
        });
    }
}
