/*
 * Limits request-list reloads triggered by XMPP events to one start every five seconds. Under
 * requestListLock it may count a new request first. It then either does nothing when none are
 * pending, drops them while paused, or keeps them queued while a load is running. Otherwise it
 * starts a load, clears the count, and schedules FriendFragment$9$1 to release the flag and run
 * what has queued.
 */
package com.torletro.you.activity;

import android.os.Handler;
import android.util.Log;

class FriendFragment$9 implements Runnable {
    final /* synthetic */ boolean addTask;
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$9(FriendFragment fragment, boolean addTask) {
        this.fragment = fragment;
        this.addTask = addTask;
    }

    public void run() {
        synchronized (this.fragment.requestListLock) {
            Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Start");
            if (this.addTask) {
                this.fragment.requestListTaskCount = this.fragment.requestListTaskCount + 1;
            }
            if (this.fragment.requestListTaskCount <= 0) {
                Log.d("FriendFragment", "[loadRequestListByXMPPEvent] There is no task remained");
            } else if (this.fragment.paused) {
                // Pending requests are dropped while paused, not kept.
                this.fragment.requestListTaskCount = 0;
                Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Activity is paused and wait to update after resume");
            } else if (this.fragment.requestListLoading) {
                Log.d("FriendFragment", "[loadRequestListByXMPPEvent] " + this.fragment.requestListTaskCount + " tasks wait to run next time.");
            } else {
                this.fragment.requestListLoading = true;
                this.fragment.requestListTaskCount = 0;
                this.fragment.loadRequestList();
                Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Check remained task after 5 seconds");
                // new Handler() uses the calling thread's Looper, so this must run on a thread
                // that has one.
                new Handler().postDelayed(new FriendFragment$9$1(this), 5000);
            }
        }
    }
}
