/*
 * Checks that AlwaysLoggedException reports its cause's message, text, stack trace and printed
 * trace as its own, while getCause returns null.
 */
package com.torletro.uma.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.Test;

public class AlwaysLoggedExceptionTest {
    @Test
    public void showsItsCauseAsItsOwnAndReportsNoCause() {
        IllegalStateException cause = new IllegalStateException("disk gone");
        AlwaysLoggedException e = new AlwaysLoggedException(cause);

        assertEquals("disk gone", e.getMessage());
        assertEquals(cause.toString(), e.toString());
        assertArrayEquals(cause.getStackTrace(), e.getStackTrace());
        // The cause is copied into the exception itself, not kept as a chained cause.
        assertNull(e.getCause());

        StringWriter printed = new StringWriter();
        e.printStackTrace(new PrintWriter(printed));
        StringWriter expected = new StringWriter();
        cause.printStackTrace(new PrintWriter(expected));
        // The printed trace must match the cause's exactly, with no line for the wrapper.
        assertEquals(expected.toString(), printed.toString());
    }
}
