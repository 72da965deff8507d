package com.torletro.you.transcode.mediacodec;

import android.media.MediaCodec;

/**
 * A video frame held in a codec's output buffer.
 */
public class DecodedFrame extends EncodedFrame {
    /**
     * @param frameRate the rate of the stream the frame belongs to; the frame keeps its own time
     */
    public DecodedFrame(int bufferIndex, MediaCodec.BufferInfo info, float frameRate) {
        super(bufferIndex, info);
    }

    public DecodedFrame(int bufferIndex, MediaCodec.BufferInfo info) {
        super(bufferIndex, info);
    }
}
