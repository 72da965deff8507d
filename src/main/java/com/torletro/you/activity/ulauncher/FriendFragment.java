/*
 * Keeps the friends tab in step with the server and the local store. On view creation it fetches
 * the friends, the groups and both invitation lists; it writes them through FriendManager and
 * feeds them into FriendFilterAdapter, which FriendSectionAdapter draws. Handlers for replies and
 * pushed events change the store or the shared lists, then hand any screen change to
 * activity.runOnUiThread. They skip that step when the fragment has been detached and activity is
 * null. The event and connection listeners live from onCreateView to onDestroyView, and the one
 * ApiClient is cancelled and shut down in onDestroy.
 */
package com.torletro.you.activity.ulauncher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.ActivityTracker;
import com.torletro.you.ConnectionListener;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.activity.FriendProfileActivity;
import com.torletro.you.activity.RegistrationPhoneActivity;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.event.EventBus;
import com.torletro.you.event.EventListener;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.CountListener;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendCollection;
import com.torletro.you.friends.FriendGroup;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.module.bind.AccountBindCallback;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The friends tab of the home screen (in ULauncherActivity's launcherContent): the user's groups,
 * friends and friend invitations from the server in sections (FriendSectionAdapter over the
 * FriendFilterAdapter's lists), a search that narrows them, the add menu, edit mode (leave a
 * group), the title "Friends (N)", the letter overlay while dragging, the bind-account banner, and
 * the server's pushed friend, group, invite, user and org events. Server calls: friend.listFriends,
 * group.listGroups, group.groupInfo, group.leave, friend.listSelfInvitations (received),
 * friend.listSentInvitations, friend.acceptInvitations, friend.declineInvitations,
 * friend.cancelInvitations, user.userInfo.
 */
public class FriendFragment extends Fragment {
    enum LIST_LOAD_STATUS_OP {
        OP_NONE,
        OP_SET,
        OP_ADD;
    }

    private static final String TAG = "FriendFragment";
    /** The bind-account screen; 1, 2 and 4 are ChildClickListener's profile screens. */
    static final int REQUEST_BIND_ACCOUNT = 3;

    /**
     * The filter ids are distinct powers of two (1, 2, 4, 8), so they can be OR-ed into one mask
     * and still be told apart. Here 1 is the friends list, 2 the blocked users, 4 the invitations
     * sent (invitingList) and 8 the invitations received (requestList).
     */
    final Integer mainFilterId = 1;
    final Integer blockedFilterId = 2;
    final Integer inviteFilterId = 4;
    final Integer pendingFilterId = 8;
    /**
     * FriendFilterAdapter's constructor makes a source list and a shown list for each id here, and
     * its notifyDataSetChanged filters them in this order; an id missing from this list would have
     * no lists at all.
     */
    final List<Integer> filterTypes = Arrays.asList(mainFilterId, blockedFilterId, inviteFilterId, pendingFilterId);
    /** The filters the search text narrows (all of them). */
    final Integer filterType = mainFilterId | blockedFilterId | inviteFilterId | pendingFilterId;

    final Integer groupSection = 0;
    final Integer onlineFriendSection = 1;
    final Integer invisibleFriendSection = 2;
    final Integer offlineFriendSection = 3;
    final Integer requestInvitationSection = 4;
    final Integer sentInvitationSection = 5;

    /**
     * Set in onAttach and cleared in onDetach; code that runs after a reply or an event checks it
     * for null before touching the screen.
     */
    ULauncherActivity activity;
    Context context;
    FriendFilterAdapter adapter;
    FriendSectionAdapter friendListAdapter;
    ExpandableListView friendListView;
    ExpandableListView fastScroller;
    View letterOverlay;
    View groupOverlay;
    TextView letterTextView;
    EditText searchEdit;
    Dialog popup;
    Dialog menuPopup;
    ProgressDialog progressDialog;
    /**
     * Rebuilt on every updateList from blockedList and given to the friends filter as its items.
     */
    FriendCollection friendCollection;

    final Object invitingListLock = new Object();
    final Object requestListLock = new Object();
    int invitingListTaskCount;
    int requestListTaskCount;
    boolean invitingListLoading;
    boolean requestListLoading;
    /**
     * True from onPause until the next onResume.
     */
    boolean isPaused;

    /**
     * One client carries every server call made here, including the direct queryFriend in
     * FriendFetch, so cancelling it in onDestroy reaches all of them.
     */
    private final ApiClient apiClient = new ApiClient();
    /**
     * Both listeners are registered in onCreateView and removed in onDestroyView, so they act only
     * while the view exists.
     */
    private final EventListener eventListener = new FriendFragment$12(this);
    private final ConnectionListener connectionListener = new FriendFragment$2(this);
    private TextView emptyView;
    /**
     * These three lists are only ever replaced as whole new lists, never edited in place; volatile
     * makes each new reference visible to the runOnUiThread tasks that read them.
     */
    private volatile List<Group> groups = new ArrayList<>();
    private volatile List<InvitationFriend> invitingList = new ArrayList<>();
    private volatile List<InvitationFriend> requestList = new ArrayList<>();
    /**
     * Changed by onUserBlocked on the main thread; updateList wraps it in a FriendCollection and
     * also copies it into the blocked filter.
     */
    final List<Friend> blockedList = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to ULauncherActivity: any other host throws
        // ClassCastException here.
        this.activity = (ULauncherActivity) activity;
        this.context = activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that later replies and tasks find null and skip their screen work instead of
        // using an activity that is gone.
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend, container, false);
        // The filter adapter is built first, before any load below starts, and its constructor
        // reads filterTypes to make its lists.
        adapter = new FriendFilterAdapter(this);
        friendListAdapter = new FriendSectionAdapter(this);
        friendListView = (ExpandableListView) view.findViewById(R.id.FriendListView);
        // The same view under a second name, not a separate list.
        fastScroller = friendListView;
        friendListView.setAdapter(friendListAdapter);
        friendListView.setFastScrollEnabled(true);
        friendListView.addOnLayoutChangeListener(new FriendFragment$3(this));
        friendListView.setOnChildClickListener(new ChildClickListener(this));
        friendListView.setOnScrollListener(new FriendListScrollListener(this));
        friendListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                // Only group rows, which carry their Group as the tag, offer leaving; returning
                // false leaves a long press on any other row unhandled.
                if (!(row.getTag() instanceof Group)) {
                    return false;
                }
                Group group = (Group) row.getTag();
                AlertDialogFactory.createBuilder(activity).setTitle(group.displayName)
                        .setMessage(R.string.friends_leave_group_confirm)
                        .setPositiveButton(R.string.friends_leave_group, new GroupConfirmDialogListener(FriendFragment.this, group))
                        .setNegativeButton(R.string.cancel, new NoOpDialogListener(FriendFragment.this)).show();
                return true;
            }
        });
        emptyView = (TextView) view.findViewById(R.id.FriendEmptyView);
        // The list shows emptyView when its adapter has nothing to show; updateEmptyView chooses
        // the text.
        friendListView.setEmptyView(emptyView);
        letterOverlay = view.findViewById(R.id.FriendLetterOverlay);
        letterTextView = (TextView) view.findViewById(R.id.FriendLetterText);
        groupOverlay = view.findViewById(R.id.FriendGroupOverlay);
        searchEdit = (EditText) view.findViewById(R.id.FriendSearchEditText);
        searchEdit.addTextChangedListener(new FriendFragment$1(this));
        View addButton = view.findViewById(R.id.FriendAddBtn);
        addButton.setOnClickListener(new MenuClickListener(this));
        addButton.setOnTouchListener(new FriendFragment$24(this));
        view.findViewById(R.id.BindAccountDismissBtn).setOnClickListener(new BindAccountDismissListener(this));
        view.findViewById(R.id.BindAccountBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under REQUEST_BIND_ACCOUNT.
                startActivityForResult(new Intent(context, RegistrationPhoneActivity.class)
                        .putExtra("isBindAccount", true), REQUEST_BIND_ACCOUNT);
            }
        });
        // Uses the host's edit view, which relies on onAttach having already set activity; the
        // fragment lifecycle runs onAttach before onCreateView.
        activity.getEditView().setOnClickListener(new FriendFragment$22(this));
        activity.getEditView().setOnTouchListener(new FriendFragment$24(this));

        // Registered before the loads start, so events pushed while they are in flight are still
        // heard.
        EventBus.getInstance().register(eventListener);
        ActivityTracker.getInstance().addConnectionListener(connectionListener);
        // Only this first load shows the progress dialog; the two invitation lists are requested
        // right after, without waiting for the friends.
        reloadFriends(this, true);
        loadInvitingList();
        loadRequestList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // The flag is cleared before reloading, so one request gives one reload; this reload shows
        // no dialog, and the invitation lists go through the event path with addTask true.
        if (Globals.getInstance().isNeedRefresh()) {
            Globals.getInstance().setNeedRefresh(false);
            reloadFriends(this, false);
            loadInvitingListByXMPPEvent(true);
            loadRequestListByXMPPEvent(true);
        }
        // Posted to the view's queue, so it runs after onResume has returned rather than inside
        // it.
        getView().post(new ViewRefreshTask(this));
    }

    @Override
    public void onPause() {
        // Set before super.onPause so the flag is already true while the pause completes.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView, so no event reaches a destroyed view.
        EventBus.getInstance().unregister(eventListener);
        ActivityTracker.getInstance().removeConnectionListener(connectionListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pending calls are cancelled before the client is shut down.
        apiClient.cancel();
        apiClient.shutdown();
        super.onDestroy();
    }

    /**
     * The profile screens answer an invitation: received (1) with extra "accept" true or false,
     * sent (2) by cancelling it; both hand back extra "InvitationFriend".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK counts as a successful bind; any other result code, the back button included,
        // goes to onCancel.
        if (requestCode == REQUEST_BIND_ACCOUNT) {
            AccountBindCallback callback = new AccountBindCallbackImpl(this);
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess();
            } else {
                callback.onCancel();
            }
        } else if (resultCode == Activity.RESULT_OK && data != null && (requestCode == 1 || requestCode == 2)) {
            InvitationFriend invitation = data.getParcelableExtra("InvitationFriend");
            // The id is sent as its decimal string, so id 57 goes as "57".
            String inviteId = String.valueOf(invitation.id);
            // Code 2 (a sent invitation) cancels it; code 1 (a received one) accepts when "accept"
            // is true and otherwise declines, and a missing extra counts as false, so it declines.
            if (requestCode == 2) {
                apiClient.callApiAsync("friend", "cancelInvitations", ApiClient.withToken("inviteId", inviteId), new FriendFragment$15(this, invitation));
            } else if (data.getBooleanExtra("accept", false)) {
                apiClient.callApiAsync("friend", "acceptInvitations", ApiClient.withToken("inviteId", inviteId), new FriendFragment$17(this, invitation));
            } else {
                apiClient.callApiAsync("friend", "declineInvitations", ApiClient.withToken("inviteId", inviteId), new FriendFragment$16(this, invitation));
            }
        }
    }

    /** The "results" of a 200 list reply, else null. */
    private static JSONArray results(String status, String body) {
        // Any status other than the string "200", such as "404" or null, counts as a failure.
        if (!"200".equals(status)) {
            Log.d(TAG, "statusCode = " + status);
            return null;
        }
        try {
            // A body that is not JSON, or whose "results" is missing or not an array, throws
            // JSONException; it is caught and ends in null, the same as a bad status.
            return new JSONObject(body).getJSONArray("results");
        } catch (JSONException e) {
            Log.e(TAG, "'results' missing. JSONstr=" + body);
            return null;
        }
    }

    /**
     * Fetches the friends and the groups (both kept in the store); the list is rebuilt once both have
     * answered (FriendFragment$23).
     */
    static void reloadFriends(final FriendFragment f, boolean showProgress) {
        // The dialog is stored in the field that updateList dismisses once the list has been
        // rebuilt.
        if (showProgress && f.activity != null) {
            f.progressDialog = ProgressDialog.show(f.activity, "", f.getString(R.string.loading), true);
        }
        // One listener is shared by both calls, so both answers go to the same counter.
        final CountListener listener = new FriendFragment$23(f);
        f.apiClient.callApiAsync("friend", "listFriends", ApiClient.withToken(), new ApiCallback() {
            @Override
            public void onResponse(String module, String method, String status, String body) {
                JSONArray results = results(status, body);
                // A failed reply still reports onItemDone instead of returning silently, so it
                // still counts as one of the two answers.
                if (results == null) {
                    listener.onItemDone();
                    return;
                }
                Set<Long> ids = new HashSet<>();
                for (int i = 0; i < results.length(); i++) {
                    Friend friend = MediaParser.parseFriend(results.optJSONObject(i));
                    FriendManager.getInstance().saveFriend(friend, true, true);
                    ids.add(friend.userId);
                }
                // Stored friends missing from the reply are removed: if the store holds 5 and 7
                // and the reply lists only 7, then 5 is dropped. This only runs after a reply that
                // parsed, so a failed call leaves the store as it was.
                for (Friend stored : FriendManager.getInstance().getFriends()) {
                    if (!ids.contains(stored.userId)) {
                        FriendManager.getFriendDao().removeFriend(String.valueOf(stored.userId));
                    }
                }
                listener.onBatchDone(2, results.length());
            }
        });
        f.apiClient.callApiAsync("group", "listGroups", ApiClient.withToken(), new ApiCallback() {
            @Override
            public void onResponse(String module, String method, String status, String body) {
                JSONArray results = results(status, body);
                if (results == null) {
                    listener.onItemDone();
                    return;
                }
                // A new list is built and then assigned whole, so a reader of the volatile field
                // never sees it half filled.
                List<Group> groups = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) {
                    groups.add(MediaParser.parseGroup(results.optJSONObject(i)));
                    // groups.get(i) is the group added just above, because both lists grow in
                    // step.
                    FriendManager.getGroupHelper().save(groups.get(i));
                }
                f.groups = groups;
                listener.onBatchDone(2, groups.size());
            }
        });
    }

    /** Rebuilds the list from the store's friends and the loaded groups. */
    void updateList() {
        // When detached, nothing runs, and that includes dismissing the progress dialog.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before the adapter check, so it goes even when the
                // adapter is missing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (adapter == null) {
                    return;
                }
                friendCollection = new FriendCollection(blockedList);
                // Both updates pass notify false, so filtering and redrawing happen once, after
                // the groups are set.
                adapter.updateItems(mainFilterId, friendCollection, false);
                adapter.updateItems(blockedFilterId, blockedList, false);
                friendListAdapter.setGroups(groups);
                adapter.notifyDataSetChanged();
                updateCount();
                updateTitle();
            }
        });
    }

    /** The invitations the user sent (the "inviting" list). */
    void loadInvitingList() {
        final CountListener listener = new InvitationCountListener(this);
        apiClient.callApiAsync("friend", "listSentInvitations", ApiClient.withToken(), new ApiCallback() {
            @Override
            public void onResponse(String module, String method, String status, String body) {
                List<InvitationFriend> list = parseInvitations(status, body);
                if (list == null) {
                    listener.onFailure();
                    return;
                }
                // Replaced as a whole list before the listener hears of success, so
                // onInvitationCountLoaded reads the new list.
                invitingList = list;
                listener.onSuccess(1, list.size());
            }
        });
    }

    /** The invitations the user received (the requests); their senders are kept in the store. */
    void loadRequestList() {
        final CountListener listener = new RequestCountListener(this);
        apiClient.callApiAsync("friend", "listSelfInvitations", ApiClient.withToken(), new ApiCallback() {
            @Override
            public void onResponse(String module, String method, String status, String body) {
                List<InvitationFriend> list = parseInvitations(status, body);
                if (list == null) {
                    listener.onFailure();
                    return;
                }
                requestList = list;
                listener.onSuccess(CLUtility.getTotalSize(body), list.size());
            }
        });
    }

    /** {"results": [{"inviteId", the other user's "userId", "displayName", "avatarUrl", ...}]} */
    private static List<InvitationFriend> parseInvitations(String status, String body) {
        JSONArray results = results(status, body);
        if (results == null) {
            return null;
        }
        List<InvitationFriend> list = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            InvitationFriend invitation = new InvitationFriend();
            // optLong gives 0 and optString gives "" for missing keys, so an item without
            // "inviteId" gets id 0.
            invitation.id = item.optLong("inviteId");
            invitation.userId = item.optLong("userId");
            invitation.displayName = item.optString("displayName");
            invitation.avatarUrl = item.optString("avatarUrl");
            list.add(invitation);
            // The same JSON object is also parsed as a Friend and stored, so the other user can be
            // looked up in the store.
            FriendManager.getInstance().addFriend(MediaParser.parseFriend(item));
        }
        return list;
    }

    void onInvitationCountLoaded() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // notify true makes updateItems refilter and redraw before the counts and
                    // empty text are updated.
                    adapter.updateItems(inviteFilterId, invitingList, true);
                    updateCount();
                }
            });
        }
    }

    void onRequestCountLoaded() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateItems(pendingFilterId, requestList, true);
                    updateCount();
                    // Runs after the pending filter has been refilled, so the badge reflects the
                    // new request list.
                    updateFriendBadge();
                }
            });
        }
    }

    /** The friends badge shows while invitations received remain. */
    void updateFriendBadge() {
        if (activity != null) {
            // getCount counts the filter's source list whatever the search text is, so a search
            // that hides every request does not hide the badge.
            activity.updateFriendBadge(ULauncherActivity.UpdateFriendBadgeType.UFB_TYPE_UPDATE, adapter.getCount(pendingFilterId) > 0);
        }
    }

    /** Coalesced reloads for pushed events, run on the main thread (their tasks make a Handler there). */
    void loadInvitingListByXMPPEvent(boolean addTask) {
        // Posting through a main-looper Handler lets an event from any thread start the load on
        // the main thread; addTask is passed through to the task unchanged.
        new Handler(Looper.getMainLooper()).post(new InvitingListLoadTask(this, addTask));
    }

    void loadRequestListByXMPPEvent(boolean addTask) {
        new Handler(Looper.getMainLooper()).post(new RequestListLoadTask(this, addTask));
    }

    /** Edit mode's Leave button on a group row. */
    void showLeaveGroupDialog(Group group) {
        // Uses the same title and message as the long-press confirmation on a group row.
        AlertDialogFactory.createBuilder(activity).setTitle(group.displayName)
                .setMessage(R.string.friends_leave_group_confirm)
                .setPositiveButton(R.string.friends_leave_group, new FriendFragment$11(this, group))
                .setNegativeButton(R.string.cancel, new FriendFragment$10(this)).show();
    }

    void onGroupConfirmed(Group group) {
        leaveGroup(this, group);
    }

    static void leaveGroup(FriendFragment f, Group group) {
        // The group id is sent as a string, so group 12 goes as "12"; the reply goes to
        // FriendFragment$14.
        f.apiClient.callApiAsync("group", "leave", ApiClient.withToken("groupId", String.valueOf(group.groupId)), new FriendFragment$14(f, group));
    }

    /** A group the user is no longer in leaves the list; any other change is fetched again. */
    void onGroupEvent(String eventType, final String groupId, String userId) {
        // The registered id is compared as a string, so id 42 matches only the userId "42".
        boolean self = String.valueOf(Globals.getInstance().getRegisteredUserId()).equals(userId);
        // Only these two event types, and only about the user themself, drop the group locally
        // with no server call; any other group event, including another member leaving, fetches
        // groupInfo again.
        if (self && (eventType.equals("group.member.leaved") || eventType.equals("group.member.deleted"))) {
            EventBus.removeGroup(null, groupId);
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, since the section adapter drives the list view.
                        friendListAdapter.removeGroup(groupId);
                        new FriendFragment$29(FriendFragment.this, false, true).run();
                    }
                });
            }
        } else {
            apiClient.callApiAsync("group", "groupInfo", ApiClient.withToken("groupId", groupId), new FriendListResponseHandler(this));
        }
    }

    void onGroupLoaded(final Group group) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The group is put into the section adapter before the refresh task runs, then
                    // the counts follow.
                    friendListAdapter.putGroup(group);
                    new FriendFragment$29(FriendFragment.this, false, true).run();
                    updateCount();
                }
            });
        }
    }

    /** Fetches the user's info (user.userInfo) off the main thread; then keeps and shows it. */
    private abstract class FriendFetch implements Runnable {
        final String userId;

        FriendFetch(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            Friend friend = apiClient.queryFriend(userId);
            // A null answer or a detached fragment ends the fetch with nothing done, so onFetched
            // always gets a friend.
            if (friend != null && activity != null) {
                // onFetched runs on the thread that ran this task, so any screen work inside it
                // must go through runOnUiThread, as both uses here do.
                onFetched(friend);
            }
        }

        abstract void onFetched(Friend friend);
    }

    static void onFriendCreated(FriendFragment f, String userId) {
        addFriend(f, userId, false);
    }

    /** A new friend, or an organization's account that became the user's (org true). */
    private static void addFriend(final FriendFragment f, String userId, final boolean org) {
        // FriendFetch is an inner class and this method is static, so it is created through f.new.
        Globals.taskExecutor.execute(f.new FriendFetch(userId) {
            @Override
            void onFetched(Friend friend) {
                // The friend is saved to the store before any screen task runs, so a refresh
                // already finds it there.
                FriendManager.getInstance().saveFriend(friend, true, true);
                // This is the folded row already at the top of the friends list when there is one,
                // otherwise a new row named for the official accounts.
                FriendGroup official = f.adapter.getOfficialGroup();
                // activity is read once into a local, so a detach between the check and the call
                // cannot turn it null in between.
                ULauncherActivity current = f.activity;
                if (current != null) {
                    // org chooses between the two screen tasks; both receive the friend and the
                    // official row.
                    current.runOnUiThread(org ? new FriendFragment$27(f, friend, official) : new FriendFragment$26(f, friend, official));
                }
            }
        });
    }

    static void onFriendDeleted(FriendFragment f, String userId) {
        // Looked up before the store drops the friend, so the screen task still receives the
        // friend's object.
        Friend friend = FriendManager.getInstance().getFriend(userId);
        FriendManager.getFriendDao().removeFriend(userId);
        // The screen changes only when the user was in the store and the fragment is attached; the
        // store removal happens either way.
        if (friend != null && f.activity != null) {
            f.activity.runOnUiThread(new FriendFragment$28(f, friend));
        }
    }

    static void onFriendHided(FriendFragment f, String userId) {
        setHidden(f, userId, true);
    }

    static void onFriendShowed(FriendFragment f, String userId) {
        setHidden(f, userId, false);
    }

    /**
     * Does nothing for a user who is not in the store; otherwise it changes the flag on the stored
     * object, saves it back with addFriend and refreshes the list on the main thread.
     */
    private static void setHidden(FriendFragment f, String userId, boolean hidden) {
        Friend friend = FriendManager.getInstance().getFriend(userId);
        if (friend != null) {
            friend.hidden = hidden;
            FriendManager.getInstance().addFriend(friend);
            if (f.activity != null) {
                f.activity.runOnUiThread(new FriendAddedRefreshTask(f, friend));
            }
        }
    }

    /** A blocked user moves from the friends to the offline section. */
    void onUserBlocked(String userId) {
        final Friend friend = FriendManager.getInstance().getFriend(userId);
        if (friend != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Added to blockedList first: removeFriend below also drops the user from the
                    // blocked filter, and the updateItems call after it refills that filter from
                    // blockedList.
                    blockedList.add(friend);
                    adapter.removeFriend(friend);
                    adapter.updateItems(blockedFilterId, blockedList, true);
                    updateCount();
                    updateTitle();
                }
            });
        }
    }

    void onUserInfoUpdated(String userId) {
        Globals.taskExecutor.execute(new FriendFetch(userId) {
            @Override
            void onFetched(Friend friend) {
                // The user's info doesn't say whether this user hid the friend: that stays as stored.
                Friend stored = FriendManager.getInstance().getFriend(userId);
                // A user not yet in the store starts out not hidden.
                friend.hidden = stored != null && stored.hidden;
                FriendManager.getInstance().addFriend(friend);
                ULauncherActivity current = activity;
                if (current != null) {
                    current.runOnUiThread(new FriendFragment$30(FriendFragment.this));
                }
            }
        });
    }

    /** Someone invited the user, or took an invitation back. */
    void onInviteCreated(String userId) {
        // Only the received list is reloaded, since creating or cancelling an invitation to the
        // user changes only that list.
        loadRequestListByXMPPEvent(true);
    }

    void onInviteCanceled(String userId) {
        loadRequestListByXMPPEvent(true);
    }

    /** The user's invitation was answered. */
    void onInviteAccepted(String userId) {
        // Only the sent list is reloaded, since answers to the user's invitations change only that
        // list.
        loadInvitingListByXMPPEvent(true);
    }

    void onInviteDenied(String userId) {
        loadInvitingListByXMPPEvent(true);
    }

    /** An organization's account became the user's: shown through the official accounts row. */
    static void onOrgMembershipCreated(FriendFragment f, String userId) {
        addFriend(f, userId, true);
    }

    static void onOrgMembershipDeleted(FriendFragment f, String userId) {
        onFriendDeleted(f, userId);
    }

    void onOrgMembershipSelfChanged() {
        // Answered with a full reload of friends and groups, with no progress dialog.
        reloadFriends(this, false);
    }

    /** Binding succeeded: the banner goes for good. */
    void onAccountBound() {
        // No clock reaches Long.MAX_VALUE, so refreshView's test never shows the banner again.
        Globals.getInstance().setBindAccountRemindTime(Long.MAX_VALUE);
        // With no view there is neither a banner to hide nor a dialog to show.
        if (getView() != null) {
            getView().findViewById(R.id.BindAccountLayout).setVisibility(View.GONE);
            AlertDialogFactory.createBuilder(activity).setMessage(R.string.friends_bind_account_done)
                    .setPositiveButton(R.string.ok, new FriendFragment$13(this)).show();
        }
    }

    /** The bind banner shows once its reminder time has come. */
    void refreshView(View view) {
        if (view != null) {
            // The banner shows once now is at or past the stored time: with a stored time of 1000
            // and now at 1500 it shows, and after binding the stored time is Long.MAX_VALUE, so it
            // never does.
            boolean remind = System.currentTimeMillis() >= Globals.getInstance().getBindAccountRemindTime();
            view.findViewById(R.id.BindAccountLayout).setVisibility(remind ? View.VISIBLE : View.GONE);
            updateEmptyView();
        }
    }

    /** The add menu: add a friend, or a new group. */
    Dialog createMenuPopup(View anchor) {
        // The dialog is kept in popup as well as returned.
        popup = new FriendFragment$19(this, activity, android.R.style.Theme_Material_Light_Dialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.dialog_friend_add_menu);
        // Places the menu at the top end of the screen.
        popup.getWindow().setGravity(Gravity.TOP | Gravity.END);
        popup.findViewById(R.id.FriendAddMenuAddFriend).setOnClickListener(new FriendFragment$20(this));
        popup.findViewById(R.id.FriendAddMenuNewGroup).setOnClickListener(new FriendFragment$21(this));
        return popup;
    }

    boolean isMyself(Friend friend) {
        // A null friend is never the user themself.
        return friend != null && friend.userId == Globals.getInstance().getRegisteredUserId();
    }

    void showMyProfile() {
        Intent intent = new Intent(context, FriendProfileActivity.class);
        // The user's own entry is read from the store using the registered id as a string.
        intent.putExtra("friendObj", FriendManager.getInstance().getFriend(String.valueOf(Globals.getInstance().getRegisteredUserId())));
        intent.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_VIEW_FRIEND.name());
        startActivity(intent);
    }

    /** Whether a row stands for several members (the folded official accounts). */
    static boolean matchesFilter(FriendFragment f, Friend friend) {
        // True only for the folded official accounts row, which is a FriendGroup; every plain
        // friend gives false.
        return friend instanceof FriendGroup;
    }

    boolean isFiltering() {
        // False before the view exists, when searchEdit is still null.
        return searchEdit != null && searchEdit.length() > 0;
    }

    /** The section headers' counts and the empty text follow the lists. */
    void updateCount() {
        // Headers first, then the empty text, both from the lists as they now are.
        updateSectionHeaders();
        updateEmptyView();
    }

    void updateTitle() {
        if (activity != null) {
            // Posted with runOnUiThread so any thread may call this; when detached, the title is
            // left as it is.
            activity.runOnUiThread(new FriendFragment$25(this));
        }
    }

    void updateEditMode() {
        if (activity != null) {
            // Like updateTitle, it is posted to the main thread and skipped when detached.
            activity.runOnUiThread(new FriendFragment$18(this));
        }
    }

    /** Every section opens. */
    void updateSectionHeaders() {
        // Expands every section the adapter reports, not only those in view, so no section stays
        // collapsed after a reload.
        for (int i = 0; i < friendListAdapter.getGroupCount(); i++) {
            friendListView.expandGroup(i);
        }
    }

    void updateEmptyView() {
        // The text follows the search: "no results" while searchEdit holds text, "no friends"
        // otherwise; emptyView comes from onCreateView, so this needs the view to have been
        // created.
        emptyView.setText(isFiltering() ? R.string.friends_no_results : R.string.friends_no_friends);
    }
}
