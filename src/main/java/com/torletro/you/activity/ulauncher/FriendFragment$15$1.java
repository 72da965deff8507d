/*
 * UI-thread step of the cancel-invite callback: it updates the cancelled invitation under the
 * invite filter.
 */
package com.torletro.you.activity.ulauncher;

class FriendFragment$15$1 implements Runnable {
    final FriendFragment$15 callback;

    FriendFragment$15$1(FriendFragment$15 friendFragment$15) {
        this.callback = friendFragment$15;
    }

    @Override
    public void run() {
        // The flag is true here and on the decline path, and false on the accept path.
        this.callback.fragment.adapter.updateFriend(this.callback.fragment.inviteFilterId.intValue(), this.callback.invitation, true);
    }
}
