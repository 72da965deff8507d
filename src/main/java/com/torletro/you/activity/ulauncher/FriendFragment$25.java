/*
 * Runnable that sets the activity title to the friends label plus a count of the entries under the
 * main filter.
 */
package com.torletro.you.activity.ulauncher;

import com.torletro.U.R;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendGroup;

import java.util.List;

class FriendFragment$25 implements Runnable {
    final FriendFragment fragment;

    FriendFragment$25(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void run() {
        // isAdded guards the call to getString, which needs an attached fragment.
        if (this.fragment.adapter != null && this.fragment.isAdded()) {
            List<Friend> items = (List<Friend>) this.fragment.adapter.getItems(this.fragment.mainFilterId.intValue());
            int size = items.size();
            // Leading entries that match count by their member count instead of as one entry
            for (int i = 0; i < items.size(); i++) {
                Friend friend = items.get(i);
                if (!FriendFragment.matchesFilter(this.fragment, friend)) {
                    break;
                }
                // Example: 5 entries where the first two match with 3 and 4 members and the third
                // does not: 5 + 2 + 3 = 10. The loop stops at the first non-match.
                size += ((FriendGroup) friend).memberCount - 1;
            }
            this.fragment.activity.setTitle(this.fragment.getString(R.string.friends_friends_title_frieds) + " (" + Integer.toString(size) + ")");
        }
    }
}
