package com.torletro.you.activity;

/** A row of FriendInvitationActivity's list: an invitation the user received. */
class FriendInvitationItem {
    String inviteId;
    String displayName;

    /**
     * The activity argument is not stored; both fields start null.
     */
    FriendInvitationItem(FriendInvitationActivity activity) {
    }
}
