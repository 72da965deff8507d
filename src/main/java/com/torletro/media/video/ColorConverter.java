package com.torletro.media.video;

import android.graphics.Bitmap;

/**
 * Colour formats of raw video frames are MediaCodecInfo.CodecCapabilities codes, plus
 * {@link #COLOR_FormatRGBA8888}, the program's own code for what glReadPixels writes.
 */
public class ColorConverter
{
    /** 0x7F008888: R, G, B, A, one byte each, as glReadPixels(GL_RGBA, GL_UNSIGNED_BYTE) writes them. */
    public static final int COLOR_FormatRGBA8888 = 2130741384;

    /**
     * The Bitmap.Config whose pixel memory has the format's layout, or null when no Bitmap has it.
     */
    public static Bitmap.Config toBitmapConfig(int format)
    {
        if (format == COLOR_FormatRGBA8888) {
            return Bitmap.Config.ARGB_8888; // its pixels lie in memory as R, G, B, A
        }
        return null;
    }
}
