/*
 * Removes a friend from the adapter, then updates the friend and group counts and refreshes the
 * list; it does nothing when the adapter has not been created.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.Friend;

class FriendFragment$32 implements Runnable {
    final FriendFragment fragment;
    final Friend friend;

    FriendFragment$32(FriendFragment friendFragment, Friend friend) {
        this.fragment = friendFragment;
        this.friend = friend;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            this.fragment.adapter.removeFriend(this.friend);
            this.fragment.updateFriendCount();
            this.fragment.updateGroupCount();
            this.fragment.refreshList();
        }
    }
}
