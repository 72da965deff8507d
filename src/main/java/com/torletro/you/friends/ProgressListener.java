package com.torletro.you.friends;

/** A FriendLoadListener that takes a finished item as onItemCompleted(). */
public interface ProgressListener extends FriendLoadListener {
    void onItemCompleted();

    @Override
    default void onItemDone() {
        onItemCompleted();
    }
}
