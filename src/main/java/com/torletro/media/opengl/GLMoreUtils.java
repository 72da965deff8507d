package com.torletro.media.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hands an ARGB_8888 Bitmap's pixels to native code as a direct buffer.
 */
public class GLMoreUtils
{
    /**
     * Keyed by identity, so two equal bitmaps keep separate buffers. Locking a bitmap again
     * replaces its buffer, and only the last buffer is written back.
     */
    private static final Map<Bitmap, ByteBuffer> sLockedPixels = new IdentityHashMap<Bitmap, ByteBuffer>();

    /**
     * Returns the bitmap's pixels, row after row, as R, G, B, A bytes (ARGB_8888's layout in
     * memory) in a direct buffer; what is written there reaches the bitmap on
     * {@link #unlockPixels(Bitmap)}.
     */
    public static ByteBuffer lockPixels(Bitmap bitmap)
    {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        // The buffer holds width*height*4 bytes, so 1920x1080 takes 8,294,400.
        ByteBuffer pixels = ByteBuffer.allocateDirect(colors.length * 4);
        for (int color : colors) {
            pixels.put((byte) Color.red(color)).put((byte) Color.green(color))
                  .put((byte) Color.blue(color)).put((byte) Color.alpha(color));
        }
        pixels.rewind();
        synchronized (sLockedPixels) {
            sLockedPixels.put(bitmap, pixels);
        }
        return pixels;
    }

    public static void unlockPixels(Bitmap bitmap)
    {
        ByteBuffer pixels;
        synchronized (sLockedPixels) {
            pixels = sLockedPixels.remove(bitmap);
        }
        // Unlocking a bitmap that is not locked does nothing.
        if (pixels == null) {
            return;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // The & 0xff undoes sign extension; a byte 0xFF would otherwise read as -1 and spoil
            // Color.argb.
            int r = pixels.get(i * 4) & 0xff, g = pixels.get(i * 4 + 1) & 0xff;
            int b = pixels.get(i * 4 + 2) & 0xff, a = pixels.get(i * 4 + 3) & 0xff;
            colors[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
    }
}
