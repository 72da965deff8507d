/*
 * Runnable that redraws the fragment by passing its current root view to refreshView.
 */
package com.torletro.you.activity.ulauncher;

class ViewRefreshTask implements Runnable {
	ViewRefreshTask(FriendFragment f) {
		fragment = f;
	}
	
	@Override
	public void run() {
	    fragment.refreshView(fragment.getView());
	}

	final FriendFragment fragment;
}
