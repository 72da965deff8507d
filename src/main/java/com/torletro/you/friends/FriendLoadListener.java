package com.torletro.you.friends;

/** A CountListener that takes a finished batch as onProgress(total, start). */
public interface FriendLoadListener extends CountListener {
    void onProgress(int totalCount, int start);

    @Override
    default void onBatchDone(int totalCount, int start) {
        onProgress(totalCount, start);
    }
}
