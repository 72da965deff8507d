package com.torletro.you.friends;

/**
 * A friend-list row that stands for several members (a group or the folded official accounts).
 */
public class FriendGroup extends Friend {
    /**
     * Friend's writeToParcel does not write this, so a parcelled FriendGroup comes back as a
     * Friend without it.
     */
    public int memberCount;
}
