/*
 * Checks SoftwareScaler halving a 4x4 YUV 4:2:0 frame to 2x2 RGBA, once from planar and once from
 * semi-planar input. It also checks that create refuses an output format it cannot convert to.
 * Each 2x2 block of the source has one colour, so each output pixel must be that block's colour,
 * within a tolerance of 2 per channel.
 */
package com.torletro.media.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScalerTest {
    /**
     * Input layouts are named by these codes: planar stores all U then all V, semi-planar
     * interleaves U and V.
     */
    private static final int YUV420_PLANAR = 19, YUV420_SEMIPLANAR = 21;

    /** 4x4 frame of four 2x2 blocks: black and white pixels mixed, red, green, blue (BT.601 video range). */
    private static final byte[] Y = {16, (byte) 235, 81, 81, (byte) 235, 16, 81, 81,
            (byte) 145, (byte) 145, 41, 41, (byte) 145, (byte) 145, 41, 41};
    /**
     * One U and V sample per 2x2 block, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    private static final byte[] U = {(byte) 128, 90, 54, (byte) 240};
    private static final byte[] V = {(byte) 128, (byte) 240, 34, 110};

    @Test
    public void aFourByFourFrameScaledToTwoByTwoGivesTheMeanColourOfEachBlock() {
        // 16 Y bytes + 4 U + 4 V = 24 bytes.
        ByteBuffer planar = ByteBuffer.allocateDirect(24).put(Y).put(U).put(V);
        ByteBuffer semiPlanar = ByteBuffer.allocateDirect(24).put(Y);
        // Semi-planar stores each block's U and V next to each other.
        for (int i = 0; i < 4; i++) semiPlanar.put(U[i]).put(V[i]);

        for (int format : new int[] {YUV420_PLANAR, YUV420_SEMIPLANAR}) {
            SoftwareScaler scaler = SoftwareScaler.create(4, 4, format, 2, 2, ColorConverter.COLOR_FormatRGBA8888);
            Bitmap bitmap = scaler.scaleToBitmap(format == YUV420_PLANAR ? planar : semiPlanar);
            scaler.release();
            // The top-left block averages luma 16 and 235 to 125.5, with neutral chroma 128.
            // Expanding from video range gives (125.5 − 16) × 255 / 219 ≈ 127.5, which is grey
            // 128.
            assertColor(Color.rgb(128, 128, 128), bitmap.getPixel(0, 0));
            assertColor(Color.RED, bitmap.getPixel(1, 0));
            assertColor(Color.GREEN, bitmap.getPixel(0, 1));
            assertColor(Color.BLUE, bitmap.getPixel(1, 1));
        }
    }

    @Test(expected = IllegalStateException.class)
    public void aFormatTheScalerDoesNotKnowIsRefused() {
        // A colour format create has no conversion for makes it throw IllegalStateException.
        SoftwareScaler.create(4, 4, YUV420_PLANAR, 2, 2, 0x7F000789);
    }

    private static void assertColor(int expected, int actual) {
        // Shows both colours in hex when an assertion fails.
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Output pixels must be fully opaque; each colour channel may differ from the expected one
        // by up to 2.
        assertEquals(message, 0xff, Color.alpha(actual));
        assertEquals(message, Color.red(expected), Color.red(actual), 2);
        assertEquals(message, Color.green(expected), Color.green(actual), 2);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 2);
    }
}
