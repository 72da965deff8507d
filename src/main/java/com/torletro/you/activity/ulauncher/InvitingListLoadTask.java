/*
 * Runnable that merges invitation-list reload requests for a FriendFragment through the fragment's
 * invitingListTaskCount, invitingListLoading and isPaused, read and changed under
 * invitingListLock. The first request loads and schedules an InvitingListRecheckTask 5 seconds
 * later; requests during that window only raise the count, and requests while paused are dropped
 * in favour of the global refresh flag.
 */
package com.torletro.you.activity.ulauncher;

import android.os.Handler;
import android.util.Log;

import com.torletro.you.Globals;

class InvitingListLoadTask implements Runnable {
	final boolean incrementTaskCount;
	final FriendFragment fragment;
	
	InvitingListLoadTask(FriendFragment fragment, boolean tryToIncrementTaskCount) {
		this.fragment = fragment;
		incrementTaskCount = tryToIncrementTaskCount;
	}

	@Override
	public void run() {
		// The recheck task clears invitingListLoading under this same lock.
		synchronized (fragment.invitingListLock) {
			Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Start");
			if (incrementTaskCount) {
				fragment.invitingListTaskCount++;
			}
			// Example: three events during a load leave the count at 3, each returning early; the
			// next run that finds loading false loads once and resets the count to 0.
			if (fragment.invitingListTaskCount <= 0) {
				Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] There is no task remained");
			} else if (fragment.isPaused) {
				// Events seen while paused are not queued: the resume loads the lists afresh.
				fragment.invitingListTaskCount = 0;
				Globals.getInstance().setNeedRefresh(true);
				Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Activity is paused and wait to update after resume");
			} else if (fragment.invitingListLoading) {
				Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] " + fragment.invitingListTaskCount + " tasks wait to run next time.");
				// Just return to wait the task scheduled before.
			} else {
				fragment.invitingListLoading = true;
				fragment.invitingListTaskCount = 0;
				fragment.loadInvitingList();
				Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Check remained task after 5 seconds");
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one, such as the main thread.
				new Handler().postDelayed(new InvitingListRecheckTask(this), 5000);
			}
		}
	}
}
