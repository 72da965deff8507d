/*
 * Connection listener that reloads the friend list through FriendFragment.reloadFriends, passing
 * false, on each refresh.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.ConnectionListener;

class FriendFragment$2 implements ConnectionListener {
    final FriendFragment fragment;

    FriendFragment$2(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onRefresh() {
        FriendFragment.reloadFriends(this.fragment, false);
    }
}
