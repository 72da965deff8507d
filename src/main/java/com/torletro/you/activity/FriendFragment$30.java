/*
 * Adds a friend to the adapter and brings the list and counts up to date. A friend of type
 * "Corporate" is added as the second friend object and any other friend as the first, but only the
 * first is passed to updateFriend. While a search is active, the friend and corporate sections are
 * refiltered with the current search text instead of refreshing the whole list.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.Friend;

class FriendFragment$30 implements Runnable {
    final FriendFragment fragment;
    final Friend friend;
    final Friend newFriend;

    FriendFragment$30(FriendFragment friendFragment, Friend friend, Friend friend2) {
        this.fragment = friendFragment;
        this.friend = friend;
        this.newFriend = friend2;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            if (this.friend.getType().equals("Corporate")) {
                this.fragment.adapter.addFriend(this.newFriend);
            } else {
                this.fragment.adapter.addFriend(this.friend);
            }
            this.fragment.adapter.updateFriend(this.friend);
            if (this.fragment.isFiltering()) {
                this.fragment.adapter.filter(this.fragment.friendViewType.intValue(), this.fragment.searchField.getText().toString());
                this.fragment.adapter.filter(this.fragment.corporateViewType.intValue(), this.fragment.searchField.getText().toString());
            } else {
                this.fragment.refreshList();
            }
            // Counts are updated in both paths, after the list has changed.
            this.fragment.updateFriendCount();
            this.fragment.updateGroupCount();
        }
    }
}
