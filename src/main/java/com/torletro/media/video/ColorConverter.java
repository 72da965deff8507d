package com.torletro.media.video;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Colour formats of raw video frames are MediaCodecInfo.CodecCapabilities codes, plus
 * {@link #COLOR_FormatRGBA8888}, the program's own code for what glReadPixels writes.
 */
public class ColorConverter
{
    /** 0x7F008888: R, G, B, A, one byte each, as glReadPixels(GL_RGBA, GL_UNSIGNED_BYTE) writes them. */
    public static final int COLOR_FormatRGBA8888 = 2130741384;

    private final int mSourceFormat;
    private final int mTargetFormat;
    private SoftwareScaler mScaler;
    private int mWidth;
    private int mHeight;

    /**
     * The scaler is made lazily on the first convert, once the frame size is known.
     */
    private ColorConverter(int sourceFormat, int targetFormat)
    {
        mSourceFormat = sourceFormat;
        mTargetFormat = targetFormat;
    }

    /**
     * A converter of whole frames from one colour format to the other, through SoftwareScaler.
     */
    public static ColorConverter create(int sourceFormat, int targetFormat)
    {
        return new ColorConverter(sourceFormat, targetFormat);
    }

    /**
     * Writes the width x height frame of src into dst in the target format.
     */
    public void convert(ByteBuffer src, ByteBuffer dst, int width, int height)
    {
        // A new size releases the old scaler and builds one for that size. After release(), the
        // next convert builds a new one too.
        if (mScaler == null || width != mWidth || height != mHeight) {
            release();
            mScaler = SoftwareScaler.create(width, height, mSourceFormat, width, height, mTargetFormat);
            mWidth = width;
            mHeight = height;
        }
        mScaler.scale(src, dst);
    }

    public void release()
    {
        // Nulling lets release run twice and lets convert rebuild afterwards.
        if (mScaler != null) {
            mScaler.release();
            mScaler = null;
        }
    }

    /**
     * The Bitmap.Config whose pixel memory has the format's layout, or null when no Bitmap has it.
     */
    public static Bitmap.Config toBitmapConfig(int format)
    {
        // Only the program's RGBA code maps to a Bitmap.Config; YUV formats give null.
        if (format == COLOR_FormatRGBA8888) {
            return Bitmap.Config.ARGB_8888; // its pixels lie in memory as R, G, B, A
        }
        return null;
    }
}
