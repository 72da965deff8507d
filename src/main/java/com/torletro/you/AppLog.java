/*
 * Passes messages to Android's log at info level under the tag.
 */
package com.torletro.you;

import android.util.Log;

/** The app's log. */
public class AppLog {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
