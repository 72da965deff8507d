/*
 * Callback that makes the fragment reload its data when invoked, always passing false to
 * reloadData.
 */
package com.torletro.you.activity;

import com.torletro.you.Callback;

class FriendFragment$2 implements Callback {
    final FriendFragment fragment;

    FriendFragment$2(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onCallback() {
        this.fragment.reloadData(false);
    }
}
