package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.friends.FriendCollection;

class FriendFragment$30 implements Runnable {
    final FriendFragment fragment;

    FriendFragment$30(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            Log.d("FriendFragment", "[handleUserInfoUpdate] Update UI");
            // Reloads the main filter from a new FriendCollection (blocked friends stay in their own
            // section) after user info changes. Nothing happens without an adapter.
            this.fragment.adapter.updateItems(this.fragment.mainFilterId.intValue(), new FriendCollection(this.fragment.blockedList), true);
        }
    }
}
