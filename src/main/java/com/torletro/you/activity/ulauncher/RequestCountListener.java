/*
 * Receives friend-request count results; every reply raises count, and a success whose
 * friendRequestCount equals limit calls onRequestCountLoaded and resets count to 0.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.CountListener;

class RequestCountListener implements CountListener {
	int count;
	final FriendFragment fragment;
	
	RequestCountListener(FriendFragment f) {
		fragment = f;
		count = 0;
	}
	
	@Override
	public void onFailure() {
		count++;
	}

	@Override
	public void onSuccess(int limit, int friendRequestCount) {
		count++;
		if (limit == friendRequestCount) {
			fragment.onRequestCountLoaded();
			count = 0;
		}
	}
}
