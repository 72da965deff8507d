package com.torletro.you.activity;

/** What FriendProfileActivity shows (its extra "type", by name): a friend, or an invitation received or sent. */
public enum FriendProfileActivity$FPA_PROFILE_TYPE {
    PROFILE_TYPE_VIEW_FRIEND,
    PROFILE_TYPE_REQUEST_INVITATION,
    PROFILE_TYPE_SENT_INVITATION
}
