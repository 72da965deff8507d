/*
 * UI-thread runnable that adds a member to the adapter and then refreshes the list, count and
 * title.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendGroup;

class FriendFragment$27 implements Runnable {
    final FriendGroup group;
    final Friend member;
    final FriendFragment fragment;

    FriendFragment$27(FriendFragment friendFragment, Friend friend, FriendGroup friendGroup) {
        this.fragment = friendFragment;
        this.member = friend;
        this.group = friendGroup;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            // A "Corporate" member is added through its group rather than on its own; insertFriend
            // still receives the member either way.
            if (!this.member.getType().equals("Corporate")) {
                this.fragment.adapter.addFriend(this.member);
            } else {
                this.fragment.adapter.addGroup(this.group);
            }
            this.fragment.adapter.insertFriend(this.member);
            this.fragment.adapter.notifyDataSetChanged();
            this.fragment.updateCount();
            this.fragment.updateTitle();
        }
    }
}
