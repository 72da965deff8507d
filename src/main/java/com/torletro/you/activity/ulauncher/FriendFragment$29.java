/*
 * UI-thread step after a group update that redraws the list only when refresh is false and updates
 * the title only when updateBadge is true.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

class FriendFragment$29 implements Runnable {
    final boolean refresh;
    final boolean updateBadge;
    final FriendFragment fragment;

    FriendFragment$29(FriendFragment friendFragment, boolean z, boolean z2) {
        this.fragment = friendFragment;
        this.refresh = z;
        this.updateBadge = z2;
    }

    @Override
    public void run() {
        // With refresh true, the list is left unnotified here.
        if (this.fragment.adapter != null && !this.refresh) {
            this.fragment.adapter.notifyDataSetChanged();
        }
        Log.d("FriendFragment", "[handleGroupUpdate] update UI");
        if (this.updateBadge) {
            this.fragment.updateTitle();
        }
    }
}
