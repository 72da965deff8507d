/*
 * Runs on the UI thread after a cancel succeeds and removes the cancelled invitation from the
 * adapter's sent-invitation section, passing true.
 */
package com.torletro.you.activity;

class FriendFragment$19$1 implements Runnable {
    final FriendFragment$19 callback;

    FriendFragment$19$1(FriendFragment$19 friendFragment$19) {
        this.callback = friendFragment$19;
    }

    @Override
    public void run() {
        this.callback.fragment.adapter.removeInvitation(this.callback.fragment.sentInviteViewType.intValue(), this.callback.friend, true);
    }
}
