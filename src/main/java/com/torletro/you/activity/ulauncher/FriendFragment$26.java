/*
 * UI-thread runnable that adds a new friend to the adapter, refreshes the list, and then updates
 * the count and title.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.you.friends.Friend;

class FriendFragment$26 implements Runnable {
    final Friend friend;
    final Friend otherFriend;
    final FriendFragment fragment;

    FriendFragment$26(FriendFragment friendFragment, Friend friend, Friend friend2) {
        this.fragment = friendFragment;
        this.friend = friend;
        this.otherFriend = friend2;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            // For a "Corporate" friend the second friend object is added instead; insertFriend
            // below always gets the first.
            if (!this.friend.getType().equals("Corporate")) {
                this.fragment.adapter.addFriend(this.friend);
            } else {
                this.fragment.adapter.addFriend(this.otherFriend);
            }
            this.fragment.adapter.insertFriend(this.friend);
            // While a search is active, the current search text is applied again to the main and
            // blocked filters, so the new friend is filtered like the rest. Otherwise a plain
            // notify is enough.
            if (this.fragment.isFiltering()) {
                this.fragment.adapter.setFilter(this.fragment.mainFilterId.intValue(), this.fragment.searchEdit.getText().toString());
                this.fragment.adapter.setFilter(this.fragment.blockedFilterId.intValue(), this.fragment.searchEdit.getText().toString());
            } else {
                this.fragment.adapter.notifyDataSetChanged();
            }
            this.fragment.updateCount();
            this.fragment.updateTitle();
        }
    }
}
