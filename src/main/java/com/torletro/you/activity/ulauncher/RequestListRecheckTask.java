/*
 * Runs 5 seconds after a request-list load starts: clears the loading flag under requestListLock,
 * then asks the fragment to load again with false.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

class RequestListRecheckTask implements Runnable {
	final RequestListLoadTask owner;
	
	RequestListRecheckTask(RequestListLoadTask o) {
		owner = o;
	}
	
	@Override
	public void run() {
		Log.d("FriendFragment", "[loadRequestListByXMPPEvent] Start to check if there is remained task");
		synchronized(owner.fragment.requestListLock) {
			owner.fragment.requestListLoading = false;
		}
		owner.fragment.loadRequestListByXMPPEvent(false);
	}
}
