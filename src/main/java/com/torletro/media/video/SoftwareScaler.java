/*
 * Wraps a native pixel scaling and format conversion context, whose handle is kept in
 * mNativeContext. The static block loads the native library and then calls init once for the
 * class. Instances come only from create or createWithFlags, which run setup. The constructor
 * rejects the object if setup left the handle at zero. scaleToBitmap allocates a Bitmap of the
 * target size, exposes its pixels as a ByteBuffer, scales into it and returns it. release is
 * called both directly through the Scaler interface and from finalize.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;

import com.torletro.media.NativeLoader;
import com.torletro.media.opengl.GLMoreUtils;

import common.annotation.AccessedByNative;

import java.nio.ByteBuffer;

public final class SoftwareScaler
    implements Scaler
{
    static
    {
        // The library must be loaded before init runs, because init is itself a native method.
        NativeLoader.ensureLoaded();
        init();
    }

    public static SoftwareScaler create(int srcWidth, int srcHeight, int srcFormat,
                                        int targetWidth, int targetHeight, int targetFormat)
    {
        // Passes zero flags, so any caller that needs specific flags must use createWithFlags.
        return createWithFlags(srcWidth, srcHeight, srcFormat, targetWidth, targetHeight,
                               targetFormat, 0);
    }

    public static SoftwareScaler createWithFlags(int srcWidth, int srcHeight, int srcFormat,
                                                 int targetWidth, int targetHeight, int targetFormat, int swsFlags)
    {
        return new SoftwareScaler(srcWidth, srcHeight, srcFormat, targetWidth, targetHeight,
                                  targetFormat, swsFlags);
    }

    private SoftwareScaler(int srcWidth, int srcHeight, int srcFormat,
                           int targetWidth, int targetHeight, int targetFormat, int swsFlags)
    {
        // setup is expected to store the native handle in mNativeContext, and zero afterwards
        // means no context was made.
        setup(srcWidth, srcHeight, srcFormat, targetWidth, targetHeight, targetFormat, swsFlags);
        // The message prints both formats in hex, for example 640x480@11 => 320x240@1 flags:0.
        if (mNativeContext == 0)
            throw new IllegalStateException("Could not initialize a SwScale context. " +
                                            srcWidth + "x" + srcHeight + "@" + Integer.toHexString(srcFormat) + " => " +
                                            targetWidth + "x" + targetHeight + "@" + Integer.toHexString(targetFormat) + " flags:" + swsFlags);
        sourceFormat = srcFormat;
        this.targetFormat = targetFormat;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    public native void scale(ByteBuffer srcFrame, ByteBuffer dstFrame);
    @Override
    public native void release();

    @Override
    public Bitmap scaleToBitmap(ByteBuffer srcFrame)
    {
        Bitmap.Config config = ColorConverter.toBitmapConfig(targetFormat);
        // A null config means the target format has no Bitmap equivalent, so there is no bitmap to
        // scale into.
        if (config == null) {
            throw new IllegalStateException("Target color format has no compatible Bitmap.Config.");
        }
        Bitmap dstBitmap = Bitmap.createBitmap(targetWidth, targetHeight, config);
        ByteBuffer dstFrame = GLMoreUtils.lockPixels(dstBitmap);
        try {
            scale(srcFrame, dstFrame);
        } finally {
            // Unlocking in finally releases the pixel lock even when scale throws.
            GLMoreUtils.unlockPixels(dstBitmap);
        }
        return dstBitmap;
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        try {
            // super.finalize still runs when release throws.
            release();
        } finally {
            super.finalize();
        }
    }

    private static native void init();
    private native void setup(int srcWidth, int srcHeight, int srcFormat,
                              int targetWidth, int targetHeight, int targetFormat, int swsFlags);

    private final int sourceFormat;
    private final int targetFormat;
    private final int targetWidth;
    private final int targetHeight;

    /**
     * Only native code writes this field; zero means setup failed.
     */
    @AccessedByNative
    private long mNativeContext; // accessed by native methods
}
