/*
 * Writes debug-level log lines through Android's Log; d does the same as log.
 */
package com.torletro.you.utility;

import android.util.Log;

public class ULogUtility {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }
}
