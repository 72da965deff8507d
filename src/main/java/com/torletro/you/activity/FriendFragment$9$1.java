/*
 * Runs five seconds after a request-list load starts. It clears the loading flag under
 * requestListLock, then calls loadRequestListByXMPPEvent(false) so that requests queued in the
 * meantime run without adding a new one.
 */
package com.torletro.you.activity;

import android.util.Log;

class FriendFragment$9$1 implements Runnable {
    final /* synthetic */ FriendFragment$9 task;

    FriendFragment$9$1(FriendFragment$9 task) {
        this.task = task;
    }

    public void run() {
        Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Start to check if there is remained task");
        synchronized (this.task.fragment.requestListLock) {
            this.task.fragment.requestListLoading = false;
        }
        this.task.fragment.loadRequestListByXMPPEvent(false);
    }
}
