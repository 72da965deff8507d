package com.torletro.cesar.util;

import android.graphics.RectF;

import java.io.File;

public class DeviceUtil {
    /**
     * Bytes this program may still write in the file system that holds the path.
     */
    public static long getFreeSpaceBytes(String path) {
        // Returns 0 when the path names no existing file system.
        return new File(path).getUsableSpace();
    }

    /**
     * The part of a decoded frame, as 0..1 fractions, that holds the picture. Frames a software
     * decoder hands out (simple mode) are padded to multiples of 16 pixels; others are exact.
     */
    public static RectF calculateValidVideoRectangleOfDecoder(boolean simpleMode, int width, int height) {
        if (!simpleMode) {
            return new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        }
        // For example, width 1080 aligns to 1088, so the right edge is 1080/1088, about 0.993.
        return new RectF(0.0f, 0.0f, (float) width / alignTo16(width), (float) height / alignTo16(height));
    }

    private static int alignTo16(int size) {
        // Rounds up to a multiple of 16. Sizes already aligned stay as they are, so 1920 gives a
        // fraction of 1.0.
        return (size + 15) & ~15;
    }
}
