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
        // calls, then refreshes count and title. The badge refresh does not depend on the adapter.
        if (this.callback.fragment.adapter != null) {
            this.callback.fragment.adapter.updateFriend(this.callback.fragment.pendingFilterId.intValue(), this.callback.invitation, false);
            this.callback.fragment.adapter.addFriend(this.friend);
            this.callback.fragment.adapter.insertFriend(this.friend);
            this.callback.fragment.adapter.notifyDataSetChanged();
            this.callback.fragment.updateCount();
            this.callback.fragment.updateTitle();
        }
        if (this.callback.fragment.activity != null) {
            this.callback.fragment.activity.updateFriendBadge(ULauncherActivity$UpdateFriendBadgeType.UFB_TYPE_UPDATE, true);
        }
    }
}
