package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.Friend;

class FriendFragment$17$1 implements Runnable {
    final Friend friend;
    final FriendFragment$17 callback;

    FriendFragment$17$1(FriendFragment$17 friendFragment$17, Friend friend) {
        this.callback = friendFragment$17;
        this.friend = friend;
    }

    @Override
    public void run() {
        // Updates the invitation under the pending filter, adds the friend through both adapter
        // calls, then refreshes count and title; the badge follows the invitations that remain.
        if (this.callback.fragment.adapter != null) {
            this.callback.fragment.adapter.updateFriend(this.callback.fragment.pendingFilterId.intValue(), this.callback.invitation, false);
            this.callback.fragment.adapter.addFriend(this.friend);
            this.callback.fragment.adapter.insertFriend(this.friend);
            this.callback.fragment.adapter.notifyDataSetChanged();
            this.callback.fragment.updateCount();
            this.callback.fragment.updateTitle();
        }
        this.callback.fragment.updateFriendBadge();
    }
}
