/*
 * Count listener that calls the fragment's updateList once per batch.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.CountListener;

class FriendFragment$23 implements CountListener {
    int count = 0;
    final FriendFragment fragment;

    FriendFragment$23(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onItemDone() {
        this.count++;
    }

    @Override
    public void onBatchDone(int i, int i2) {
        this.count++;
        // Example: with i = 3, two onItemDone calls and then onBatchDone bring count to 3, so the
        // list updates and count resets to 0. The second argument is not used.
        if (i == this.count) {
            this.fragment.updateList();
            this.count = 0;
        }
    }
}
