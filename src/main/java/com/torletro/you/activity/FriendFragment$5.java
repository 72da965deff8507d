/*
 * Shows a friend list that has already been built, with the same display steps as the friend-list
 * AsyncTask but without loading or sorting. It stores the list, groups Corporate users into one
 * official-accounts entry at the top, and replaces the adapter's friend group. It then reapplies
 * any search text or refreshes, and marks the friend group in the load status.
 */
package com.torletro.you.activity;

import com.torletro.U.R;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendGroup;

import java.util.ArrayList;
import java.util.List;

class FriendFragment$5 implements Runnable {
    final /* synthetic */ List friends;
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$5(FriendFragment fragment, List list) {
        this.fragment = fragment;
        this.friends = list;
    }

    public void run() {
        int i;
        this.fragment.setFriendList(this.friends, false);
        FriendGroup f = null;
        List<Object> viewerList = new ArrayList();
        for (i = 0; i < this.friends.size(); i++) {
            Object obj = this.friends.get(i);
            Friend friend = (Friend) obj;
            if (friend != null) {
                if (friend.getUserType().equals("Corporate")) {
                    // One group per run: the first Corporate friend creates it, and each later one
                    // only increments memberCount.
                    if (f == null) {
                        f = this.fragment.createFriendGroup(this.fragment.getString(R.string.official_accounts), 1);
                    } else {
                        f.memberCount++;
                    }
                } else {
                    // Null entries are skipped, so they never reach the adapter.
                    viewerList.add(obj);
                }
            }
        }
        if (f != null) {
            viewerList.add(0, f);
        }
        this.fragment.friendListAdapter.clearGroup(this.fragment.friendGroupKey.intValue(), false);
        this.fragment.friendListAdapter.addGroupItems(this.fragment.friendGroupKey.intValue(), viewerList, false);
        // Searching reapplies the filter text to the new items; otherwise the whole list view is
        // refreshed.
        if (this.fragment.isSearching()) {
            this.fragment.friendListAdapter.filterGroup(this.fragment.friendGroupKey.intValue(), this.fragment.searchEditText.getText().toString());
        } else {
            this.fragment.refreshListView();
        }
        this.fragment.updateListLoadStatus(FriendFragment$LIST_LOAD_STATUS_OP.OP_ADD, this.fragment.friendGroupKey);
        this.fragment.onFriendListChanged();
    }
}
