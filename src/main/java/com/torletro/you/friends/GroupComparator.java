package com.torletro.you.friends;

import java.util.Comparator;

/** Orders group rows as FriendComparator orders friends. */
public class GroupComparator implements Comparator<FriendGroup> {
    private final FriendComparator comparator = new FriendComparator();

    @Override
    public int compare(FriendGroup a, FriendGroup b) {
        return comparator.compare(a, b);
    }
}
