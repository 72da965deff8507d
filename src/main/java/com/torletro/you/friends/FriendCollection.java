package com.torletro.you.friends;

import com.torletro.you.FriendManager;

import java.util.ArrayList;
import java.util.List;

/** The friends in the local store less the blocked ones, as they are when the collection is made. */
public class FriendCollection extends ArrayList<Friend> {
    public FriendCollection(List<Friend> blocked) {
        // The ArrayList constructor copies the store's list, so later changes to the store do not
        // show here.
        super(FriendManager.getInstance().getFriends());
        for (Friend friend : blocked) {
            // Blocked friends match by userId, not by object, and every stored entry with that id
            // is removed.
            removeIf(stored -> stored.userId == friend.userId);
        }
    }

    /**
     * The friend with this user id; else the user's info the store keeps (a user who invited this
     * one, say), null when there is none.
     */
    public Friend getFriend(String userId) {
        for (Friend friend : this) {
            // Compares text: "7" matches userId 7, but "07" or " 7" does not.
            if (String.valueOf(friend.userId).equals(userId)) {
                return friend;
            }
        }
        return FriendManager.getInstance().getFriend(userId);
    }
}
