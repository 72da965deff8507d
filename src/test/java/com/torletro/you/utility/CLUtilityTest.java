/*
 * Pins down CLUtility's and TimeFormatter's helpers: call timer and duration text, counts read
 * from a JSON list reply (-1 when a count is absent or the reply is not JSON), page counts, the
 * user id of an address, and export file names that must not clash in a temp folder.
 */
package com.torletro.you.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CLUtilityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void formatsCallTimes() {
        // Times are millisecond strings: 999 falls short of a second and shows 00:00, while 83000
        // is 1 minute 23 seconds.
        assertEquals("00:00", CLUtility.formatTimer("999").toString());
        assertEquals("01:23", CLUtility.formatTimer("83000").toString());
        // 3723000 ms is 1 h 2 min 3 s; formatElapsed shows seconds with one decimal, so 3200 ms
        // becomes 3.2.
        assertEquals("1:02:03", TimeFormatter.formatDuration(3723000));
        assertEquals("3.2", TimeFormatter.formatElapsed(3200));
    }

    @Test
    public void countsPagesOfAListReply() {
        String reply = "{\"totalSize\":41,\"results\":[{},{}]}";
        assertEquals(41, CLUtility.getTotalSize(reply));
        assertEquals(2, CLUtility.getResultsSize(reply));
        assertEquals(-1, CLUtility.getTotalSize("{\"results\":[]}"));
        assertEquals(-1, CLUtility.getResultsSize("not json"));
        // Pages round up: 41 items at 20 per page need 3, 40 need exactly 2, and 0 items need
        // none.
        assertEquals(3, CLUtility.getPageCount(41, 20));
        assertEquals(2, CLUtility.getPageCount(40, 20));
        assertEquals(0, CLUtility.getPageCount(0, 20));
    }

    @Test
    public void readsTheUserIdOfAnAddress() {
        // Only the part before "@" is kept, and an address without "@" comes back whole.
        assertEquals("42", CLUtility.toId("42@localhost/phone"));
        assertEquals("42", CLUtility.toId("42"));
    }

    @Test
    public void exportsToAFileOfItsOwn() throws Exception {
        File dir = folder.getRoot();
        File first = CLUtility.createUniqueFile("order", ".csv", dir);
        // Writing the first file makes it exist, so the second name chosen for the same base gets
        // the (1) suffix.
        CLUtility.writeTextToFile(null, "a,b", first, false);
        File second = CLUtility.createUniqueFile("order", ".csv", dir);
        assertEquals("order.csv", first.getName());
        assertEquals("order(1).csv", second.getName());
    }
}
