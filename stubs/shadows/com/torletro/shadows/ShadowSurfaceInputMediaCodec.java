package com.torletro.shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the part of a device's video encoder that Robolectric's MediaCodec shadow lacks:
 * the input surface. That shadow passes buffers through a codec, but its createInputSurface gives
 * null and its signalEndOfInputStream does nothing, so an encoder fed through a surface never
 * ends. This one hands out a Surface (on a SurfaceTexture) and turns the end-of-input signal into
 * an empty input buffer flagged end of stream, which the codec hands on as its last output.
 * Frames drawn into the surface are not encoded. Set for all tests in robolectric.properties.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceInputMediaCodec extends ShadowMediaCodec {
    private static final long INPUT_BUFFER_TIMEOUT_US = 1000000L;

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Unlike Android, this uses up an input buffer and throws if none frees within a second.
        int index = codec.dequeueInputBuffer(INPUT_BUFFER_TIMEOUT_US);
        if (index < 0) {
            throw new IllegalStateException("No input buffer to carry the end of stream");
        }
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
