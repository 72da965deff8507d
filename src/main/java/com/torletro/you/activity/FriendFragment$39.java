/*
 * Counts group-load callbacks and calls onGroupListLoaded when onProgress gets a totalCount equal
 * to start, then resets the counter. For example, onProgress(5, 5) fires the callback whatever
 * count holds.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.FriendLoadListener;

class FriendFragment$39 implements FriendLoadListener {
    int count = 0;
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$39(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void onProgress(int totalCount, int start) {
        this.count++;
        if (totalCount == start) {
            this.fragment.onGroupListLoaded();
            this.count = 0;
        }
    }

    public void onItemDone() {
        this.count++;
    }
}
