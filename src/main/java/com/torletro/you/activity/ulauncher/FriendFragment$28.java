/*
 * UI-thread runnable that removes a friend from the adapter and then refreshes the list, count and
 * title, in that order.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.Friend;

class FriendFragment$28 implements Runnable {
    final Friend member;
    final FriendFragment fragment;

    FriendFragment$28(FriendFragment friendFragment, Friend friend) {
        this.fragment = friendFragment;
        this.member = friend;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            this.fragment.adapter.removeFriend(this.member);
            this.fragment.adapter.notifyDataSetChanged();
            this.fragment.updateCount();
            this.fragment.updateTitle();
        }
    }
}
