package com.torletro.you.friends;

/**
 * Progress of a list load. Loaders call onItemDone() for an item and onBatchDone(limit, count)
 * for a finished batch; an implementation overrides these or their other names, onFailure() and
 * onSuccess(limit, count).
 */
public interface CountListener {
    /**
     * An override of onItemDone replaces this, and onFailure then no longer hears items.
     */
    default void onItemDone() {
        onFailure();
    }

    default void onBatchDone(int limit, int count) {
        onSuccess(limit, count);
    }

    default void onFailure() {
    }

    default void onSuccess(int limit, int count) {
    }
}
