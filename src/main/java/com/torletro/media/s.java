package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A wrapper of {@link MediaMuxer}: a(format) adds a track, a() starts, a(track, buffer, info)
 * writes a sample, b() stops a started muxer, c() releases it.
 */
public class s {
    private final MediaMuxer mMuxer;
    private boolean mStarted;

    private s(MediaMuxer muxer) {
        mMuxer = muxer;
    }

    /**
     * @param format a {@link MediaMuxer.OutputFormat}, 0 being MPEG-4
     */
    public static s a(String path, int format) throws IOException {
        return new s(new MediaMuxer(path, format));
    }

    public int a(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    public void a() {
        mMuxer.start();
        mStarted = true;
    }

    public void a(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        mMuxer.writeSampleData(trackIndex, buffer, info);
    }

    public void b() {
        if (mStarted) {
            mStarted = false;
            mMuxer.stop();
        }
    }

    public void c() {
        mMuxer.release();
    }
}
