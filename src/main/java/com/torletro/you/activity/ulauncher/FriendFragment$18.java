/*
 * Runnable that tells the fragment's adapter its data changed, so the list redraws.
 */
package com.torletro.you.activity.ulauncher;

class FriendFragment$18 implements Runnable {
    final FriendFragment fragment;

    FriendFragment$18(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void run() {
        this.fragment.adapter.notifyDataSetChanged();
    }
}
