/*
 * Re-sorts the fragment's friend group with FriendComparator so that changed user info appears in
 * the right order. It does nothing while friendListAdapter is null.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.friends.FriendComparator;

class FriendFragment$35 implements Runnable {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$35(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (this.fragment.friendListAdapter != null) {
            Log.d("FriendFragment", "[handleUserInfoUpdate] Update UI");
            this.fragment.friendListAdapter.sortGroup(this.fragment.friendGroupKey.intValue(), new FriendComparator(), true);
        }
    }
}
