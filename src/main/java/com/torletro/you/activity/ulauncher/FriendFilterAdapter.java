package com.torletro.you.activity.ulauncher;

import com.torletro.U.R;
import com.torletro.you.FriendManager;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendComparator;
import com.torletro.you.friends.FriendGroup;
import com.torletro.you.friends.InvitationFriend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The friends tab's lists, one per filter id (friends, blocked users, invitations sent, invitations
 * received), each narrowed by its own search text; FriendSectionAdapter shows them. The friends
 * list folds the Corporate accounts into one "official accounts" row at its top, whose
 * memberCount is their number; the collection behind it holds every friend.
 */
class FriendFilterAdapter {
    private final FriendFragment fragment;
    /**
     * sources holds each filter's full list, and shown holds the part that matches its search
     * text. Only notifyDataSetChanged rebuilds shown, so edits to sources appear after it runs.
     */
    private final Map<Integer, List<Object>> sources = new HashMap<>();
    private final Map<Integer, List<Object>> shown = new HashMap<>();
    private final Map<Integer, String> queries = new HashMap<>();
    /**
     * Every friend given for the friends filter, Corporate ones included. The folded row's
     * memberCount is counted from this list, not from the rows.
     */
    private List<Friend> friends = new ArrayList<>();
    private boolean editMode;

    FriendFilterAdapter(FriendFragment fragment) {
        this.fragment = fragment;
        // Keys come only from filterTypes. Any other filterId makes getItems return null and
        // getCount fail on null.
        for (Integer filterId : fragment.filterTypes) {
            sources.put(filterId, new ArrayList<>());
            shown.put(filterId, new ArrayList<>());
        }
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** The items the filter lets through, in order. */
    List<?> getItems(int filterId) {
        return shown.get(filterId);
    }

    /** How many items the filter holds, whatever its search text. */
    int getCount(int filterId) {
        return sources.get(filterId).size();
    }

    String getQuery(int filterId) {
        // A filter with no search text yet uses "", which lets every item through.
        return queries.containsKey(filterId) ? queries.get(filterId) : "";
    }

    void setFilter(int filterId, String query) {
        queries.put(filterId, query);
        notifyDataSetChanged();
    }

    /** Replaces a filter's items; the friends filter takes the collection of all friends. */
    void updateItems(int filterId, List<?> items, boolean notify) {
        List<Object> source = sources.get(filterId);
        source.clear();
        // Friends rows are rebuilt one at a time through addFriend, so ordering, folding and
        // duplicate checks apply. The items must all be Friend objects.
        if (filterId == fragment.mainFilterId) {
            friends = new ArrayList<>();
            for (Object item : items) {
                friends.add((Friend) item);
                addFriend((Friend) item);
            }
        } else {
            source.addAll(items);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** Adds a row to the friends list: a friend in name order, a Corporate one through its folded row. */
    void addFriend(Friend friend) {
        if (friend instanceof FriendGroup) {
            addGroup((FriendGroup) friend);
        } else if (friend != null && "Corporate".equals(friend.getType())) {
            addGroup(getOfficialGroup());
        } else if (friend != null && indexOf(sources.get(fragment.mainFilterId), friend) < 0) {
            List<Object> rows = sources.get(fragment.mainFilterId);
            int i = rows.size();
            // Scans back from the end and stops at the folded row, which keeps it at index 0.
            // Example: rows [folded, a, c] and a < b < c by FriendComparator: i goes 3 → 2, stops
            // at a, and b is inserted at 2. Equal friends keep their arrival order.
            while (i > 0 && !(rows.get(i - 1) instanceof FriendGroup)
                    && new FriendComparator().compare((Friend) rows.get(i - 1), friend) > 0) {
                i--;
            }
            rows.add(i, friend);
        }
    }

    /** Puts the folded row at the top of the friends list, once. */
    void addGroup(FriendGroup group) {
        List<Object> rows = sources.get(fragment.mainFilterId);
        // Inserting at 0 keeps the folded row first, where getOfficialGroup and
        // notifyDataSetChanged look for it.
        if (!rows.contains(group)) {
            rows.add(0, group);
        }
    }

    /** The folded row of the official accounts, made when there is none yet. */
    FriendGroup getOfficialGroup() {
        List<Object> rows = sources.get(fragment.mainFilterId);
        // Only index 0 is checked, because addGroup is the only place that puts a FriendGroup in
        // this list.
        if (!rows.isEmpty() && rows.get(0) instanceof FriendGroup) {
            return (FriendGroup) rows.get(0);
        }
        // Not yet in the list; addGroup places it. Its memberCount is set by notifyDataSetChanged.
        FriendGroup group = new FriendGroup();
        group.displayName = fragment.context.getString(R.string.official_accounts);
        group.userType = "Corporate";
        return group;
    }

    /** Adds the friend to the collection of all friends, and marks it a friend in the store. */
    void insertFriend(Friend friend) {
        // Unlike addFriend, this adds no row; the friend shows once the list is rebuilt.
        if (friend != null && indexOf(friends, friend) < 0) {
            friends.add(friend);
            FriendManager.getInstance().saveFriend(friend, true, true);
        }
    }

    void removeFriend(Friend friend) {
        if (friend != null) {
            // Removes the first match by userId from the collection, the friends rows and the
            // blocked rows. The shown lists keep the row until notifyDataSetChanged.
            remove(friends, friend.userId);
            remove(sources.get(fragment.mainFilterId), friend.userId);
            remove(sources.get(fragment.blockedFilterId), friend.userId);
        }
    }

    /** Puts the friend's newer info in place of the one with its user id, in the list and on screen. */
    void replaceFriend(int filterId, Friend friend) {
        // Updates the shown list too, so the newer info appears without filtering again. Rows are
        // matched by userId, and the folded row is never replaced.
        for (List<Object> list : new List[] {sources.get(filterId), shown.get(filterId)}) {
            int i = indexOf(list, friend);
            if (i >= 0) {
                list.set(i, friend);
            }
        }
        if (filterId == fragment.mainFilterId && indexOf(friends, friend) >= 0) {
            friends.set(indexOf(friends, friend), friend);
        }
    }

    /** Takes the answered invitation out of the filter's list. */
    void updateFriend(int filterId, InvitationFriend invitation, boolean notify) {
        List<Object> source = sources.get(filterId);
        for (int i = source.size() - 1; i >= 0; i--) {
            // Every item is cast to InvitationFriend, so only the invitation filters may be
            // passed. All rows with the same invite id go.
            if (((InvitationFriend) source.get(i)).id == invitation.id) {
                source.remove(i);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** Recounts the folded row, filters each list again and redraws the sections. */
    void notifyDataSetChanged() {
        List<Object> rows = sources.get(fragment.mainFilterId);
        // Recounted on each refresh from the collection. With no Corporate friend left the folded
        // row is dropped before filtering, so an empty one is never shown.
        if (!rows.isEmpty() && rows.get(0) instanceof FriendGroup) {
            FriendGroup group = (FriendGroup) rows.get(0);
            group.memberCount = 0;
            for (Friend friend : friends) {
                if ("Corporate".equals(friend.getType())) {
                    group.memberCount++;
                }
            }
            if (group.memberCount == 0) {
                rows.remove(0);
            }
        }
        for (Integer filterId : fragment.filterTypes) {
            // Case-insensitive substring match. Example: "an" lets through "Ann" and "Dan".
            String query = getQuery(filterId).toLowerCase();
            List<Object> list = shown.get(filterId);
            list.clear();
            for (Object item : sources.get(filterId)) {
                String name = item instanceof Friend ? ((Friend) item).getDisplayName() : ((InvitationFriend) item).displayName;
                // String.valueOf turns a null name into "null" rather than failing.
                if (String.valueOf(name).toLowerCase().contains(query)) {
                    list.add(item);
                }
            }
        }
        if (fragment.friendListAdapter != null) {
            fragment.friendListAdapter.notifyDataSetChanged();
        }
    }

    private static int indexOf(List<?> list, Friend friend) {
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            // FriendGroup is a Friend but is excluded here, so a userId lookup never hits the
            // folded row.
            if (item instanceof Friend && !(item instanceof FriendGroup) && ((Friend) item).userId == friend.userId) {
                return i;
            }
        }
        return -1;
    }

    private static void remove(List<?> list, long userId) {
        // A probe that carries only the userId, which is all indexOf compares.
        Friend friend = new Friend();
        friend.userId = userId;
        int i = indexOf(list, friend);
        if (i >= 0) {
            list.remove(i);
        }
    }
}
