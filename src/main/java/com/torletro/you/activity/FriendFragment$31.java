/*
 * Adds a friend to the adapter and refreshes the counts and the list. For a "Corporate" friend the
 * FriendGroup is added instead of the friend, yet updateFriend still gets the friend. Unlike
 * FriendFragment$30, it always refreshes the whole list, even during a search, and it does nothing
 * without an adapter.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendGroup;

class FriendFragment$31 implements Runnable {
    final FriendFragment fragment;
    final Friend friend;
    final FriendGroup group;

    FriendFragment$31(FriendFragment friendFragment, Friend friend, FriendGroup friendGroup) {
        this.fragment = friendFragment;
        this.friend = friend;
        this.group = friendGroup;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            if (this.friend.getType().equals("Corporate")) {
                this.fragment.adapter.addFriend(this.group);
            } else {
                this.fragment.adapter.addFriend(this.friend);
            }
            this.fragment.adapter.updateFriend(this.friend);
            this.fragment.updateFriendCount();
            this.fragment.updateGroupCount();
            this.fragment.refreshList();
        }
    }
}
