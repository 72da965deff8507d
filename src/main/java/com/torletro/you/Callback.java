package com.torletro.you;

/** A ConnectionListener that takes the refresh as onCallback(). */
public interface Callback extends ConnectionListener {
    void onCallback();

    /**
     * So a Callback registered with ActivityTracker gets onCallback when the connection comes up.
     */
    @Override
    default void onRefresh() {
        onCallback();
    }
}
