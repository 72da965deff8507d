package com.torletro.you.transcode.mediacodec;

import android.media.MediaCodec;

/**
 * A codec output buffer held for the next stage: its index, the buffer info, and the time it is
 * handed on with (frameTimeUs, its presentation time).
 */
public class EncodedFrame {
    public int bufferIndex;
    public int offset;
    public int size;
    public int flags;
    public long presentationTimeUs;
    public long frameTimeUs;

    protected EncodedFrame(int bufferIndex, MediaCodec.BufferInfo info) {
        this.bufferIndex = bufferIndex;
        offset = info.offset;
        size = info.size;
        flags = info.flags;
        presentationTimeUs = info.presentationTimeUs;
        frameTimeUs = info.presentationTimeUs;
    }
}
