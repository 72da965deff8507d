package com.torletro.you.utility;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes the app's preferences (Globals.settings is the same file). */
public class PreferenceUtil {
    /**
     * Renaming this leaves the values stored so far in the old file, and Globals.settings reads
     * the same file.
     */
    public static final String PREFERENCES_NAME = "U";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value, Context context) {
        // apply writes to disk later, but a read right after already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    /** The stored value, or "" when there is none. */
    public static String getString(String key, Context context) {
        // A missing key and a stored "" read the same.
        return preferences(context).getString(key, "");
    }

    public static void put(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
