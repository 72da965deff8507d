/*
 * Calls the static FriendFragment.refreshLayout with the fragment and its root view, which is read
 * when run executes.
 */
package com.torletro.you.activity;

class FriendFragment$43 implements Runnable {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$43(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        FriendFragment.refreshLayout(this.fragment, this.fragment.getView());
    }
}
