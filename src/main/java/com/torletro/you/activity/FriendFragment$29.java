/*
 * Shows the number of friends in the activity title, as the title string resource followed by the
 * count in parentheses.
 */
package com.torletro.you.activity;

import com.torletro.U.R;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendGroup;

import java.util.List;

class FriendFragment$29 implements Runnable {
    final FriendFragment fragment;

    FriendFragment$29(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void run() {
        // The attachment check guards getString, which throws on a fragment that is not attached.
        if (this.fragment.adapter != null && this.fragment.isAdded()) {
            List entities = (List) this.fragment.adapter.getItems(this.fragment.friendViewType.intValue());
            int totalFriend = entities.size();
            // Friend groups come first in the list; each one counts as its members instead of itself
            for (int i = 0; i < entities.size(); i++) {
                Friend entity = (Friend) entities.get(i);
                if (!this.fragment.isFriendGroup(entity)) {
                    break;
                }
                // For example, items [group of 3, group of 2, friend A, friend B] give 4 - 2 + 3 +
                // 2 = 7. The loop stops at A, so later items are never checked.
                totalFriend--;
                totalFriend += ((FriendGroup) entity).memberCount;
            }
            String title = this.fragment.getString(R.string.friends_friends_title_frieds) + " (" + Integer.toString(totalFriend) + ")";
            this.fragment.activity.updateTitle(title);
        }
    }
}
