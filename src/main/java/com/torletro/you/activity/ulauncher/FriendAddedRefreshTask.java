/*
 * Runnable that refreshes the friend list after a friend is added: the friend's id, as a string,
 * goes to the adapter's online, invisible and offline updates, then the list, section headers and
 * empty view are redrawn.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.Friend;

class FriendAddedRefreshTask implements Runnable {
	final Friend friend;
	final FriendFragment fragment;
	
	FriendAddedRefreshTask(FriendFragment fragment, Friend friend) {
		this.fragment = fragment;
		this.friend = friend;
	}
	
	@Override
	public void run() {
		// Does nothing when the adapter has not been built yet.
		if (fragment.friendListAdapter != null) {
			fragment.friendListAdapter.updateOnlineFriend(String.valueOf(friend.userId));
			fragment.friendListAdapter.updateInvisibleFriend(String.valueOf(friend.userId));
			fragment.friendListAdapter.updateOfflineFriend(String.valueOf(friend.userId));
			fragment.friendListAdapter.notifyDataSetChanged();
			fragment.updateSectionHeaders();
			fragment.updateEmptyView();
		}
	}
}
