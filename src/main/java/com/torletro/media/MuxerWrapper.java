package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A wrapper of {@link MediaMuxer}: addTrack(format) adds a track, start() starts,
 * writeSampleData(track, buffer, info) writes a sample, stop() stops a started muxer, release()
 * releases it.
 */
public class MuxerWrapper {
    private final MediaMuxer mMuxer;
    private boolean mStarted;

    private MuxerWrapper(MediaMuxer muxer) {
        mMuxer = muxer;
    }

    /**
     * @param format a {@link MediaMuxer.OutputFormat}, 0 being MPEG-4
     */
    public static MuxerWrapper create(String path, int format) throws IOException {
        return new MuxerWrapper(new MediaMuxer(path, format));
    }

    /**
     * Tracks must be added before start(), since MediaMuxer rejects addTrack afterwards.
     */
    public int addTrack(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    public void start() {
        mMuxer.start();
        mStarted = true;
    }

    public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        mMuxer.writeSampleData(trackIndex, buffer, info);
    }

    /**
     * Calling stop before start, or twice, does nothing, because MediaMuxer.stop throws when not
     * started. The flag is cleared first, so a throwing stop is not retried.
     */
    public void stop() {
        if (mStarted) {
            mStarted = false;
            mMuxer.stop();
        }
    }

    /**
     * Does not stop. Call stop() first on a started muxer so the file is finished.
     */
    public void release() {
        mMuxer.release();
    }
}
