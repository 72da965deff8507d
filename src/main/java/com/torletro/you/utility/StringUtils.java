package com.torletro.you.utility;

public class StringUtils {
    /** True for a string that holds something other than white space. */
    public static boolean isPresent(String s) {
        // null, "" and "  " all give false.
        return s != null && !s.trim().isEmpty();
    }
}
