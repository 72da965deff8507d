package com.torletro.you.transcode.mediacodec;

import java.nio.ByteBuffer;

/**
 * An extracted sample waiting for a decoder input buffer, in a buffer of its own as large as the
 * decoder's.
 */
public class SampleBuffer {
    public final ByteBuffer buffer;
    public int size;
    public long timeUs;
    public int flags;

    public SampleBuffer(Transcoder transcoder, ByteBuffer template) {
        buffer = ByteBuffer.allocateDirect(template.capacity());
    }
}
