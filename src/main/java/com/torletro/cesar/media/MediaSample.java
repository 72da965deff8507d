/*
 * Immutable carrier for one media sample: optional raw bytes and ByteBuffer plus
 * MediaCodec.BufferInfo. Factories build ordinary samples, an end-of-stream marker with no data,
 * and a shared invalid sample whose missing info makes isValid false.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class MediaSample {
    public final static MediaSample InvalidMediaSample = new MediaSample(null, null, null);

    public final byte[] sample;
    public final ByteBuffer buffer;
    public final MediaCodec.BufferInfo info;

    public static MediaSample createEOSMediaSample(){
        MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
        // Offset, size and time are all -1 and only END_OF_STREAM is set, so isReachedEOS is true
        // while hasSampleBuffer is false.
        mInfo.set(-1, -1, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return new MediaSample(null, null, mInfo);
    }

    public static MediaSample createMediaSample(final byte[] sample, final ByteBuffer buffer, final MediaCodec.BufferInfo info){
        return new MediaSample(sample, buffer, info);
    }

    private MediaSample(final byte[] sample, ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        this.sample = sample;
        this.buffer = buffer;
        this.info = info;
    }

    /**
     * Both the byte array and the ByteBuffer must be present; either alone counts as no sample
     * buffer.
     */
    public boolean hasSampleBuffer(){
        return sample != null && buffer != null;
    }

    public int getSampleLength() {
        return sample == null ? 0 : sample.length;
    }

    public boolean isValid() {
        return info != null;
    }

    public boolean isReachedEOS() {
        return isValid() && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }
}
