/*
 * A process-wide singleton that holds the names of started screens and a set of connection
 * listeners. The screen list is guarded by the object's lock. The listeners sit in a copy-on-write
 * list, so notifyConnected can loop over them while others add or remove listeners.
 */
package com.torletro.you;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps which screens are started, and tells its ConnectionListeners when the chat connection
 * comes up (notifyConnected()).
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();

    private final List<String> startedActivities = new ArrayList<>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void trackStart(String name) {
        // A name started twice is kept twice, and each trackStop call removes one copy.
        startedActivities.add(name);
    }

    public synchronized void trackStop(String name) {
        startedActivities.remove(name);
    }

    public void addConnectionListener(ConnectionListener listener) {
        // A listener that is already present is not added again, so it hears each notifyConnected
        // call once.
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void notifyConnected() {
        // Loops over a snapshot, so listeners added or removed during the loop take effect from
        // the next call.
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }
}
