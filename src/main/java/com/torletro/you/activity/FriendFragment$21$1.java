package com.torletro.you.activity;

import com.torletro.you.friends.Friend;

class FriendFragment$21$1 implements Runnable {
    final FriendFragment$21 callback;
    final Friend newFriend;

    FriendFragment$21$1(FriendFragment$21 friendFragment$21, Friend friend) {
        this.callback = friendFragment$21;
        this.newFriend = friend;
    }

    /**
     * Removes the request and adds the new friend, then updates it, recounts friends and groups,
     * and redraws. The badge changes because a pending request became a friend.
     */
    @Override
    public void run() {
        this.callback.fragment.adapter.removeInvitation(this.callback.fragment.requestInviteViewType.intValue(), this.callback.friend, false);
        this.callback.fragment.adapter.addFriend(this.newFriend);
        this.callback.fragment.adapter.updateFriend(this.newFriend);
        this.callback.fragment.updateFriendCount();
        this.callback.fragment.updateGroupCount();
        this.callback.fragment.refreshList();
        if (this.callback.fragment.activity != null) {
            this.callback.fragment.activity.updateFriendBadge(ULauncherActivity.UpdateFriendBadgeType.UFB_TYPE_UPDATE, true);
        }
    }
}
