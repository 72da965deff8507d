/*
 * Runs 5 seconds after an invitation-list load starts: it clears the loading flag under
 * invitingListLock, then asks the fragment to load again with false.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

class InvitingListRecheckTask implements Runnable {
	final InvitingListLoadTask owner;
	
	InvitingListRecheckTask(InvitingListLoadTask o) {
		owner = o;
	}
	
	@Override
	public void run() {
		Log.d("FriendFragment", "[loadInvitingListByXMPPEvent] Start to check if there is remained task");
		synchronized(owner.fragment.invitingListLock) {
			owner.fragment.invitingListLoading = false;
		}
		owner.fragment.loadInvitingListByXMPPEvent(false);
	}
}
