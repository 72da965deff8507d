/*
 * Counts friend-load callbacks and calls onFriendListLoaded once the count equals the reported
 * total, then starts the count again from zero.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.FriendLoadListener;

class FriendFragment$34 implements FriendLoadListener {
    int count = 0;
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$34(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void onProgress(int totalCount, int start) {
        this.count++;
        if (totalCount == this.count) {
            this.fragment.onFriendListLoaded();
            this.count = 0;
        }
    }

    /**
     * Adds to the same counter that onProgress checks, so finished items move it closer to
     * totalCount.
     */
    public void onItemDone() {
        this.count++;
    }
}
