/*
 * Removes one friend, by user id, from the adapter's friend list, its groups and its
 * organizations. It then tells the fragment that friends and groups changed and refreshes the list
 * view. Nothing happens when the adapter is null.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.Friend;

class FriendFragment$37 implements Runnable {
    final /* synthetic */ Friend friend;
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$37(FriendFragment fragment, Friend friend) {
        this.fragment = fragment;
        this.friend = friend;
    }

    public void run() {
        if (this.fragment.friendListAdapter != null) {
            this.fragment.friendListAdapter.removeFriend(String.valueOf(this.friend.userId));
            this.fragment.friendListAdapter.removeFriendFromGroups(String.valueOf(this.friend.userId));
            this.fragment.friendListAdapter.removeFriendFromOrganizations(String.valueOf(this.friend.userId));
            this.fragment.onFriendListChanged();
            this.fragment.onGroupListChanged();
            this.fragment.refreshListView();
        }
    }
}
