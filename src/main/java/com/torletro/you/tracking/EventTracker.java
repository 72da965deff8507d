package com.torletro.you.tracking;

import android.util.Log;

/** Records the users' actions. There is no tracking service here: the events go to the log. */
public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void track(TrackedEvent event) {
        Log.i(TAG, event.toString());
    }

    /** An event that lasted duration milliseconds. */
    public static void track(TrackedEvent event, long duration) {
        Log.i(TAG, event + " (" + duration + " ms)");
    }

    public static void send(ClickEvent event) {
        track(event);
    }
}
