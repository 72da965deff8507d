package com.torletro.you.activity.ulauncher;

class FriendFragment$16$1 implements Runnable {
    final FriendFragment$16 callback;

    FriendFragment$16$1(FriendFragment$16 friendFragment$16) {
        this.callback = friendFragment$16;
    }

    @Override
    public void run() {
        // Takes the declined invitation out of the pending filter; the badge follows what remains.
        this.callback.fragment.adapter.updateFriend(this.callback.fragment.pendingFilterId.intValue(), this.callback.invitation, true);
        this.callback.fragment.updateFriendBadge();
    }
}
