/*
 * Runnable that makes the fragment's adapter report that its data changed, so the list redraws.
 */
package com.torletro.you.activity;

class FriendFragment$22 implements Runnable {
    final FriendFragment fragment;

    FriendFragment$22(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void run() {
        this.fragment.adapter.notifyDataSetChanged();
    }
}
