package com.torletro.you.activity.ulauncher;

class FriendFragment$16$1 implements Runnable {
    final FriendFragment$16 callback;

    FriendFragment$16$1(FriendFragment$16 friendFragment$16) {
        this.callback = friendFragment$16;
    }

    @Override
    public void run() {
        // Updates the declined invitation under the pending filter. The badge refreshes only while
        // an activity is attached.
        this.callback.fragment.adapter.updateFriend(this.callback.fragment.pendingFilterId.intValue(), this.callback.invitation, true);
        if (this.callback.fragment.activity != null) {
            this.callback.fragment.activity.updateFriendBadge(ULauncherActivity$UpdateFriendBadgeType.UFB_TYPE_UPDATE, true);
        }
    }
}
