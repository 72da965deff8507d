/*
 * Runs on the UI thread after a received request is declined. It removes the invitation from the
 * adapter's request section and, while the fragment still has its activity, updates the friend
 * badge.
 */
package com.torletro.you.activity;

class FriendFragment$20$1 implements Runnable {
    final FriendFragment$20 callback;

    FriendFragment$20$1(FriendFragment$20 friendFragment$20) {
        this.callback = friendFragment$20;
    }

    @Override
    public void run() {
        this.callback.fragment.adapter.removeInvitation(this.callback.fragment.requestInviteViewType.intValue(), this.callback.friend, true);
        if (this.callback.fragment.activity != null) {
            this.callback.fragment.activity.updateFriendBadge(ULauncherActivity.UpdateFriendBadgeType.UFB_TYPE_UPDATE, true);
        }
    }
}
