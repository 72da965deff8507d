/*
 * Tallies replies to a batch of invitation-count requests, successes and failures alike, and tells
 * the fragment once a success brings the tally to limit, then resets the tally to 0.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.CountListener;

class InvitationCountListener implements CountListener {
	int count;
	final FriendFragment fragment;
	
	InvitationCountListener(FriendFragment f) {
		fragment = f;
		count = 0;
	}
	
	@Override
	public void onFailure() {
		count++;
	}

	@Override
	public void onSuccess(int limit, int friendInvitationCount) {
		count++;
		if (limit == count) {
			fragment.onInvitationCountLoaded();
			count = 0;
		}
	}
}
