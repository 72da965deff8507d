package com.torletro.you.utility;

import java.util.Locale;

public class TimeFormatter {
    /** A duration as a clock: 83000 ms is "01:23", 3723000 ms is "1:02:03". */
    public static String formatDuration(long ms) {
        // Negative times show as "00:00". Parts of a second are dropped: 1999 ms is "00:01".
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A short time in seconds: 3200 ms is "3.2". */
    public static String formatElapsed(long ms) {
        // Locale.US keeps the decimal mark a dot: 3200 ms is "3.2", never "3,2".
        return String.format(Locale.US, "%.1f", ms / 1000.0);
    }
}
