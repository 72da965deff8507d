package com.torletro.you.transcode.mediacodec;

import android.media.MediaCodec;

/**
 * A {@link FrameQueue} of decoded frames that hands them out in presentation time order, so a
 * frame a decoder gives out late is not dropped. An end-of-stream frame stays last.
 */
public class DecodedFrameQueue<T extends EncodedFrame> extends FrameQueue<T> {
    public DecodedFrameQueue(String name) {
        super(name);
    }

    @Override
    public void push(T frame) {
        int index = mFrames.size();
        if ((frame.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            while (index > 0 && mFrames.get(index - 1).presentationTimeUs > frame.presentationTimeUs) {
                index--;
            }
        }
        mFrames.add(index, frame);
    }
}
