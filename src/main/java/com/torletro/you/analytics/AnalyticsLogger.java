package com.torletro.you.analytics;

import android.util.Log;

/** Logs analytics events. There is no analytics service here: the events go to the log. */
public class AnalyticsLogger {
    private static final String TAG = "AnalyticsLogger";

    public static void logEvent(String event, String value) {
        // The event and value are joined by a space, for example "open 3".
        Log.i(TAG, event + " " + value);
    }

    /** An event with the time it took, already formatted. */
    public static void logTimedEvent(String event, String time) {
        Log.i(TAG, event + " " + time);
    }
}
