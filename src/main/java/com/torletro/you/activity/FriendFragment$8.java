/*
 * Limits inviting-list reloads triggered by XMPP events to one start every five seconds. Under
 * invitingListLock it may count a new request first. It then either does nothing when none are
 * pending, drops them while paused, or leaves them queued while a load is running. Otherwise it
 * starts a load, clears the count, and schedules FriendFragment$8$1 to release the flag and run
 * what has queued.
 */
package com.torletro.you.activity;

import android.os.Handler;
import android.util.Log;

class FriendFragment$8 implements Runnable {
    final /* synthetic */ boolean addTask;
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$8(FriendFragment fragment, boolean addTask) {
        this.fragment = fragment;
        this.addTask = addTask;
    }

    public void run() {
        synchronized (this.fragment.invitingListLock) {
            Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Start");
            if (this.addTask) {
                this.fragment.invitingListTaskCount = this.fragment.invitingListTaskCount + 1;
            }
            if (this.fragment.invitingListTaskCount <= 0) {
                Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] There is no task remained");
            } else if (this.fragment.paused) {
                // Pending requests are dropped while paused, not kept.
                this.fragment.invitingListTaskCount = 0;
                Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Activity is paused and wait to update after resume");
            } else if (this.fragment.invitingListLoading) {
                Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] " + this.fragment.invitingListTaskCount + " tasks wait to run next time.");
            } else {
                this.fragment.invitingListLoading = true;
                this.fragment.invitingListTaskCount = 0;
                this.fragment.loadInvitingList();
                Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Check remained task after 5 seconds");
                // new Handler() uses the calling thread's Looper, so this must run on a thread
                // that has one.
                new Handler().postDelayed(new FriendFragment$8$1(this), 5000);
            }
        }
    }
}
