package com.torletro.you.friends;

import java.util.Comparator;

/**
 * Orders friends by display name, ignoring case (the order of the letter index); a friend
 * without a name comes last.
 */
public class FriendComparator implements Comparator<Friend> {
    @Override
    public int compare(Friend a, Friend b) {
        String nameA = a.getDisplayName();
        String nameB = b.getDisplayName();
        if (nameA == null || nameB == null) {
            // Nulls go last. A null against a name gives 1, a name against a null -1, and two
            // nulls 0, which keeps sorting consistent.
            return nameA == null ? (nameB == null ? 0 : 1) : -1;
        }
        return nameA.compareToIgnoreCase(nameB);
    }
}
