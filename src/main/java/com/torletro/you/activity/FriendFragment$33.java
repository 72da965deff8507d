/*
 * UI step after a group update: it notifies the adapter unless the notify is suppressed or no
 * adapter exists, then updates the group count when asked to.
 */
package com.torletro.you.activity;

import android.util.Log;

class FriendFragment$33 implements Runnable {
    final FriendFragment fragment;
    final boolean refreshBadge;
    final boolean suppressNotify;

    FriendFragment$33(FriendFragment friendFragment, boolean z, boolean z2) {
        this.fragment = friendFragment;
        // The first boolean suppresses the notify and the second asks for the count update; this
        // order is the reverse of the field declarations.
        this.suppressNotify = z;
        this.refreshBadge = z2;
    }

    @Override
    public void run() {
        if (!(this.fragment.adapter == null || this.suppressNotify)) {
            this.fragment.adapter.notifyDataSetChanged();
        }
        Log.d("FriendFragment", "[handleGroupUpdate] update UI");
        if (this.refreshBadge) {
            this.fragment.updateGroupCount();
        }
    }
}
