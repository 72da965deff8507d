/*
 * Runnable that merges friend-request-list reload requests through the fragment's
 * requestListTaskCount, requestListLoading and isPaused, all under requestListLock. The first
 * request loads and schedules a RequestListRecheckTask 5 seconds later; requests in that window
 * only raise the count, and while paused the count is dropped and the global refresh flag set.
 */
package com.torletro.you.activity.ulauncher;

import android.os.Handler;
import android.util.Log;

import com.torletro.you.Globals;

class RequestListLoadTask implements Runnable {
	final boolean incrementTaskCount;
	final FriendFragment fragment;
	
	RequestListLoadTask(FriendFragment fragment, boolean tryToIncrementTaskCount) {
		this.fragment = fragment;
		incrementTaskCount = tryToIncrementTaskCount;
	}

	@Override
	public void run() {
		// The recheck task clears requestListLoading under this same lock.
		synchronized (fragment.requestListLock) {
			Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Start");
			if (incrementTaskCount) {
				fragment.requestListTaskCount++;
			}
			// A run with increment false finds nothing to do unless earlier runs raised the count
			// while a load was in progress.
			if (fragment.requestListTaskCount <= 0) {
				Log.d("FriendFragment", "[loadRequestListByXMPPEvent] There is no task remained");
			} else if (fragment.isPaused) {
				// Events seen while paused are not queued: the resume loads the lists afresh.
				fragment.requestListTaskCount = 0;
				Globals.getInstance().setNeedRefresh(true);
				Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Activity is paused and wait to update after resume");
			} else if (fragment.requestListLoading) {
				Log.d("FriendFragment", "[loadRequestListByXMPPEvent] " + fragment.requestListTaskCount + " tasks wait to run next time.");
				// Just return to wait the task scheduled before.
			} else {
				fragment.requestListLoading = true;
				fragment.requestListTaskCount = 0;
				fragment.loadRequestList();
				Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Check remained task after 5 seconds");
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one.
				new Handler().postDelayed(new RequestListRecheckTask(this), 5000);
			}
		}
	}
}
