/*
 * Runs five seconds after an inviting-list load starts. It clears the loading flag under
 * invitingListLock, then calls loadInvitingListByXMPPEvent(false) so that requests queued in the
 * meantime run without adding a new one.
 */
package com.torletro.you.activity;

import android.util.Log;

class FriendFragment$8$1 implements Runnable {
    final /* synthetic */ FriendFragment$8 task;

    FriendFragment$8$1(FriendFragment$8 task) {
        this.task = task;
    }

    public void run() {
        Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Start to check if there is remained task");
        synchronized (this.task.fragment.invitingListLock) {
            this.task.fragment.invitingListLoading = false;
        }
        this.task.fragment.loadInvitingListByXMPPEvent(false);
    }
}
