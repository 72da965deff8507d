package com.torletro.media.video;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Scales one raw video frame into a Bitmap.
 */
public interface Scaler
{
    /**
     * Takes one whole raw frame and returns one Bitmap per call.
     */
    Bitmap scaleToBitmap(ByteBuffer srcFrame);

    void release();
}
