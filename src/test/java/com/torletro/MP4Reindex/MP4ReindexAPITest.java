/*
 * Tests MP4ReindexAPI on small MP4 files assembled in memory from boxes. In the first test, moov
 * trails mdat. That file must read back with moov moved ahead of mdat, and with its chunk offsets
 * in both a 32-bit stco table and a 64-bit co64 table shifted so that they still point at the same
 * samples. In the second test, moov already comes first, and the file must read back byte for
 * byte. Reading goes through open, read in small pieces, seekTo and release.
 */
package com.torletro.MP4Reindex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP4ReindexAPITest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A box is a 4-byte big-endian size that counts its 8-byte header, then the 4-letter type,
     * then the parts in order; for example, box("mdat", 12 bytes) is 20 bytes long.
     */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.writeBytes(part);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    /** A track whose chunks are at the given offsets, in an stco (32-bit) or co64 box. */
    private static byte[] trak(String offsetBox, long... offsets) {
        // Full-box body: 4 bytes of version and flags (zero), a 4-byte entry count, then one
        // 8-byte (co64) or 4-byte (stco) offset per chunk.
        ByteBuffer table = ByteBuffer.allocate(8 + offsets.length * (offsetBox.equals("co64") ? 8 : 4));
        table.putInt(0).putInt(offsets.length);
        for (long o : offsets) {
            if (offsetBox.equals("co64")) table.putLong(o); else table.putInt((int) o);
        }
        // The offset table is nested as in a standard MP4 track: trak, mdia, minf, stbl.
        return box("trak", box("mdia", box("minf", box("stbl", box(offsetBox, table.array())))));
    }

    @Test
    public void anMp4WithMoovAtTheEndReadsBackWithMoovFirstAndItsSamplesWhereItSays() throws Exception {
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.US_ASCII));
        byte[] mdat = box("mdat", "AAAABBBBCCCC".getBytes(StandardCharsets.US_ASCII));
        // ftyp is 8 + 12 = 20 bytes, so samples is 28, the first payload byte of mdat: AAAA at 28,
        // BBBB at 32, CCCC at 36.
        long samples = ftyp.length + 8;
        // The stco track points at AAAA and CCCC and the co64 track at BBBB, so both table widths
        // must be rewritten.
        byte[] moov = box("moov", trak("stco", samples, samples + 8), trak("co64", samples + 4));
        MP4ReindexAPI api = new MP4ReindexAPI();
        assertTrue(api.open(write(ftyp, mdat, moov)));
        // Reindexing keeps the size: boxes only change places.
        assertEquals(ftyp.length + mdat.length + moov.length, api.getFileSize());
        ByteBuffer out = ByteBuffer.wrap(readAll(api));

        // moov must now follow ftyp directly, with mdat right after moov.
        assertEquals("moov", type(out, ftyp.length));
        assertEquals("mdat", type(out, ftyp.length + moov.length));
        String text = new String(out.array(), StandardCharsets.ISO_8859_1);
        // indexOf finds the type name; 12 bytes further on (type 4, version/flags 4, entry count
        // 4) the first offset begins.
        int stco = text.indexOf("stco") + 12, co64 = text.indexOf("co64") + 12;
        long[] offsets = {out.getInt(stco), out.getInt(stco + 4), out.getLong(co64)};
        String[] expected = {"AAAA", "CCCC", "BBBB"};
        for (int i = 0; i < offsets.length; i++) {
            // Each rewritten offset must still lead to its own sample, in the order the tables
            // list them.
            assertTrue(api.seekTo(offsets[i]));
            byte[] sample = new byte[4];
            assertEquals(4, api.read(sample, 4));
            assertArrayEquals(expected[i].getBytes(StandardCharsets.US_ASCII), sample);
        }
        assertTrue(api.release());
    }

    @Test
    public void anMp4WithMoovFirstReadsBackUnchanged() throws Exception {
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.US_ASCII));
        // The 60 bytes are the stco box (20) plus 8 each for stbl, minf, mdia and trak (52) plus
        // moov's header, so the offset is 20 + 60 + 8 = 88, just past mdat's header.
        byte[] moov = box("moov", trak("stco", ftyp.length + 60 + 8)); // moov is 60 bytes long
        byte[] mdat = box("mdat", "AAAA".getBytes(StandardCharsets.US_ASCII));
        MP4ReindexAPI api = new MP4ReindexAPI();
        assertTrue(api.open(write(ftyp, moov, mdat)));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] b : new byte[][] {ftyp, moov, mdat}) file.writeBytes(b);
        // Nothing moves or changes, so the read-back equals the written file.
        assertArrayEquals(file.toByteArray(), readAll(api));
        api.release();
    }

    private String write(byte[]... boxes) throws Exception {
        File mp4 = folder.newFile();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] b : boxes) file.writeBytes(b);
        Files.write(mp4.toPath(), file.toByteArray());
        return mp4.getPath();
    }

    private static byte[] readAll(MP4ReindexAPI api) {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The small 7-byte buffer makes many reads end inside a box, so read must carry on
        // correctly across calls.
        byte[] buf = new byte[7];
        // Reads until read returns 0 or less, which is taken as the end of the file.
        for (int n; (n = api.read(buf, buf.length)) > 0; ) read.write(buf, 0, n);
        return read.toByteArray();
    }

    private static String type(ByteBuffer file, int boxStart) {
        // The type is the 4 bytes after a box's size field.
        return new String(file.array(), boxStart + 4, 4, StandardCharsets.US_ASCII);
    }
}
