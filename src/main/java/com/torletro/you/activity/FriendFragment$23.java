/*
 * Counts progress reports during loading. When the running count equals the total passed to
 * onProgress, it calls the fragment's onLoadCompleted and resets to zero for the next load.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.ProgressListener;

class FriendFragment$23 implements ProgressListener {
    int count = 0;
    final FriendFragment fragment;

    FriendFragment$23(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onProgress(int count, int targetId) {
        this.count++;
        if (count == this.count) {
            this.fragment.onLoadCompleted();
            this.count = 0;
        }
    }

    @Override
    public void onItemCompleted() {
        // This advances the count without checking it. With a total of 3, one item completion
        // followed by two onProgress calls gives counts 1, 2 and 3, so the load completes on the
        // second onProgress.
        this.count++;
    }
}
