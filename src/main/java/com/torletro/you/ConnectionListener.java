package com.torletro.you;

/**
 * Told when the chat connection comes up (ActivityTracker calls onConnected()). A listener
 * overrides onConnected() or its other name, onRefresh().
 */
public interface ConnectionListener {
    /**
     * Overriding onConnected bypasses onRefresh. A listener that implements neither does nothing.
     */
    default void onConnected() {
        onRefresh();
    }

    default void onRefresh() {
    }
}
