package com.torletro.you.transcode.mediacodec;

import android.media.MediaCodec;

/**
 * A chunk of audio held in a codec's output buffer.
 */
public class AudioFrame extends EncodedFrame {
    /**
     * The format arguments are the decoder's at the time; the frame keeps its own time and size.
     */
    public AudioFrame(int bufferIndex, MediaCodec.BufferInfo info, int sampleRate, int bitDepth, int channelCount) {
        super(bufferIndex, info);
    }

    public AudioFrame(int bufferIndex, MediaCodec.BufferInfo info) {
        super(bufferIndex, info);
    }
}
