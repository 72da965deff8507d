/*
 * Encodes video and audio through up to two MediaEncoder instances and writes their output into a
 * single muxer file. Video frames reach the encoder through its input surface or
 * encodeCurrentFrameBuffer, and PCM audio is pushed in through writeAudioSampleData. drain then
 * pulls encoded buffers from each unfinished track and hands them to the muxer. Each track adds
 * itself to the muxer when its encoder reports INFO_OUTPUT_FORMAT_CHANGED, and the muxer starts
 * only once both tracks are ready; a track given a null format counts as ready and finished from
 * the start. The expected order is construct, start, feed and drain repeatedly, drain with
 * endOfStream, then release.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torletro.media.MuxerWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaProductionSession {
    private static final String TAG = MediaProductionSession.class
            .getSimpleName();

    /**
     * Controls only the begin and end log lines in the public drain; every other log call here
     * runs regardless.
     */
    private static final boolean VERBOSE = true;

    /**
     * 10,000,000 µs is a 10 second total wait for a free audio input buffer before
     * writeAudioSampleData throws.
     */
    private static final long DEQUEUE_INPUT_BUFFER_TIMEOUT_US = 10000000L;

    private MediaEncoder mVideoEncoder;
    private MediaEncoder mAudioEncoder;
    private final MuxerWrapper mMuxer;
    /**
     * The ready flags become true once that track has been added to the muxer, or at once when the
     * track is absent; startMuxerIfAllTracksReady needs both.
     */
    private volatile boolean mMuxerStarted, mVideoReady, mAudioReady;

    /**
     * Guards only mMuxerVideoTimeUs, so getMuxerVideoTimeUs can read it without waiting on the
     * session monitor that drain holds.
     */
    private final Object mBlockObj = new Object();

    /**
     * -1 means no muxer track yet. The value survives recoverVideoEncoder, so a re-created
     * encoder's format change reuses the existing track and does not add a second one.
     */
    private int mVideoTrackIndex = -1;

    private int mAudioTrackIndex = -1;

    /**
     * Taken from the initial audio format; writeAudioSampleData uses them for the PCM frame size
     * and for per-chunk timestamps.
     */
    private int mAudioSampleRate, mAudioChannelCount;

    /**
     * Set when a track is absent or after a drain with endOfStream; drain skips a finished track
     * entirely.
     */
    private boolean mIsVideoEndOfStream = false;
    private boolean mIsAudioEndOfStream = false;

    /**
     * Presentation time of the last video sample handed to the muxer; stays -1 until the first
     * write.
     */
    private long mMuxerVideoTimeUs = -1;

    private String mMediaPath;

    /**
     * Both encoders are built before the muxer, so an IOException from encoder construction leaves
     * no muxer created.
     */
    public MediaProductionSession(String mediaPath,
            long preferencesonDurationTimeUs, MediaFormat initialVideoFormat,
            MediaFormat initialAudioFormat) throws IOException {
        mMediaPath = mediaPath;

        initVideoEncoder(initialVideoFormat);
        initAudioEncoder(initialAudioFormat);
        mMuxer = MuxerWrapper.create(mMediaPath, 0);
    }

    public void initVideoEncoder(MediaFormat initialVideoFormat)
            throws IOException {
        // A null format means the session has no video track, which is marked ready and finished
        // here so the muxer can start on audio alone.
        if (initialVideoFormat != null) {
            mVideoReady = false;
            mVideoEncoder = new MediaEncoder(initialVideoFormat);
        } else {
            // If Video Format is null, then set Video track end of stream for
            // MediaMuxer writting muxer data.
            mVideoReady = true;
            mIsVideoEndOfStream = true;
        }
    }

    public void initAudioEncoder(MediaFormat initialAudioFormat)
            throws IOException {
        if (initialAudioFormat != null) {
            mAudioReady = false;
            // The audio format must carry sample rate and channel count, because both are read
            // here without a check.
            mAudioSampleRate = initialAudioFormat
                    .getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mAudioChannelCount = initialAudioFormat
                    .getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mAudioEncoder = new MediaEncoder(initialAudioFormat);
        } else {
            // If Audio Format is null, then set Audio track end of stream for
            // MediaMuxer writting muxer data.
            mAudioReady = true;
            mIsAudioEndOfStream = true;
        }
    }

    public void start() {
        if (mVideoEncoder != null)
            mVideoEncoder.start();
        if (mAudioEncoder != null)
            mAudioEncoder.start();
    }

    /**
     * Each flag picks one encoder; a track with no encoder is skipped whatever its flag.
     */
    public void stopEncoder(boolean stopVideoEncoder, boolean stopAudioEncoder) {
        if (mVideoEncoder != null && stopVideoEncoder)
            mVideoEncoder.stop();
        if (mAudioEncoder != null && stopAudioEncoder)
            mAudioEncoder.stop();
    }

    /**
     * stop and release are called on the muxer in this order by releaseMuxer.
     */
    public void stopMuxer() {
        if (mMuxer != null)
            mMuxer.stop();
    }

    /**
     * Encoders are stopped and released first, then the muxer is stopped and released.
     */
    public void release() {
        releaseEncoder(true, true);
        releaseMuxer();
    }

    public void releaseEncoder(boolean releaseVideoEncoder,
            boolean releaseAudioEncoder) {
        stopEncoder(releaseVideoEncoder, releaseAudioEncoder);
        if (mVideoEncoder != null && releaseVideoEncoder) {
            mVideoEncoder.release();
        }
        if (mAudioEncoder != null && releaseAudioEncoder) {
            mAudioEncoder.release();
        }
    }

    public void releaseMuxer() {
        stopMuxer();
        if (mMuxer != null)
            mMuxer.release();
    }

    /**
     * Unlike releaseEncoder, this leaves the audio encoder running. It is meant to precede
     * recoverVideoEncoder and startVideoEncoder.
     */
    public void releaseVideoEncoder() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder.release();
        }
    }

    /**
     * Builds a new video encoder and resets mVideoReady to false. drainVideo then keeps polling
     * it, and its format change neither throws nor adds a track, because mVideoTrackIndex is
     * already set. The muxer stays started. The caller must call startVideoEncoder afterwards and
     * fetch a new input surface.
     */
    public void recoverVideoEncoder(MediaFormat videoFormat) throws IOException {
        initVideoEncoder(videoFormat);
    }

    public void startVideoEncoder() {
        if (mVideoEncoder != null)
            mVideoEncoder.start();
    }

    /**
     * Here a null argument leaves that encoder untouched. Passing null straight to
     * initVideoEncoder or initAudioEncoder would instead mark the track absent.
     */
    public void recoverEncoder(MediaFormat videoFormat, MediaFormat audioFormat)
            throws IOException {
        if (videoFormat != null) {
            initVideoEncoder(videoFormat);
        }
        if (audioFormat != null) {
            initAudioEncoder(audioFormat);
        }
    }

    /**
     * Asks the video encoder for its input surface; returns null when the session has no video
     * track.
     */
    public Surface getInputSurface() {
        if (mVideoEncoder != null)
            return mVideoEncoder.createInputSurface();
        else
            return null;
    }

    /**
     * The two desired times are used only in log output; the result comes from the private drain.
     */
    public boolean drain(long desiredTimeVideoUs, long desiredTimeAudioUs,
            boolean endOfStream) {
        if (VERBOSE) {
            Log.d(TAG, "drain: video/audio (Us):" + desiredTimeVideoUs + "/"
                    + desiredTimeAudioUs);
        }

        try {
            return drain(endOfStream);
        } finally {
            if (VERBOSE) {
                Log.d(TAG, "drain: video/audio (Us):" + desiredTimeVideoUs
                        + "/" + desiredTimeAudioUs + " End");
            }
        }

    }

    /**
     * Synchronized so output draining cannot interleave with writeAudioSampleData. That method
     * holds the same monitor and calls this one re-entrantly while it waits for input buffers.
     * Returns true while at least one track drained this pass still expects output.
     */
    private synchronized boolean drain(boolean endOfStream) {
        boolean isOutputDataAvailable = false;

        if (!mIsVideoEndOfStream)
            isOutputDataAvailable |= drainVideo(endOfStream);
        if (!mIsAudioEndOfStream)
            isOutputDataAvailable |= drainAudio(endOfStream);

        return isOutputDataAvailable;
    }

    private boolean drainVideo(boolean newEndOfStream) {
        boolean available = true;

        // Polls before the track is ready, so the format change can be seen, and after the muxer
        // has started. While video is ready but the muxer is still waiting for audio, the video
        // encoder is not polled, so no sample is written to an unstarted muxer.
        if (mMuxerStarted || !mVideoReady) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The result is either an output buffer index (zero or more) or a negative MediaCodec
            // status such as INFO_OUTPUT_FORMAT_CHANGED.
            int trackIndex = mVideoEncoder.drainEncoder(info, newEndOfStream);
            if (trackIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only
                // happen once
                MediaFormat newFormat = mVideoEncoder.getOutputFormat();
                // A second format change throws once the track is ready. Only recoverVideoEncoder,
                // by resetting mVideoReady, allows another one.
                if (mVideoReady)
                    throw new RuntimeException("format changed twice");

                if (mVideoTrackIndex == -1) {
                    // Only add track when track index has been un-set
                    mVideoTrackIndex = mMuxer.addTrack(newFormat);
                }
                mVideoReady = true;

                startMuxerIfAllTracksReady();
            } else {
                // With endOfStream, this buffer's flags are overwritten with END_OF_STREAM and the
                // track is marked finished. A single drain with endOfStream therefore closes the
                // track, and later drains skip it.
                if (newEndOfStream) {
                    info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mIsVideoEndOfStream = true;
                    available = false;
                } else if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer
                    // when we got the
                    // INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    info.size = 0;
                }

                // Writes when the buffer holds data, or when this is the end-of-stream pass, so
                // the muxer receives the end flag.
                if (trackIndex >= 0
                        && (info.size > 0 || mIsVideoEndOfStream == true)) {
                    ByteBuffer buf = mVideoEncoder.getOutputBuffer(trackIndex);
                    synchronized (mBlockObj) {
                        // Recorded under mBlockObj just before the write, so getMuxerVideoTimeUs
                        // reports the newest video time handed to the muxer.
                        mMuxerVideoTimeUs = info.presentationTimeUs;
                    }
                    Log.v(TAG,
                            "Muxer write Video time: " + info.presentationTimeUs);
                    mMuxer.writeSampleData(mVideoTrackIndex, buf, info);
                }
                mVideoEncoder.releaseOutputBuffer(trackIndex);
            }
        }

        return available;
    }

    /**
     * Splits one chunk of 16-bit PCM across as many encoder input buffers as it needs, each piece
     * timed from its byte offset. It requires an audio track. A null byteBuf queues end of stream
     * instead of data, and info is not read in that case.
     */
    public synchronized void writeAudioSampleData(byte[] byteBuf,
            MediaCodec.BufferInfo info) {
        int blockSize = mAudioChannelCount * 2;
        int offset = 0;

        // Presumed this is PCM 2byte per sample
        do {
            ByteBuffer inputBuffer = mAudioEncoder.dequeueInputBuffer();
            long startTimeUs = 0;
            startTimeUs = System.nanoTime() / 1000;
            // Input buffers free up only as output is consumed, so this drains both tracks between
            // retries and throws once DEQUEUE_INPUT_BUFFER_TIMEOUT_US has passed since this
            // piece's first attempt.
            while (inputBuffer == null) {
                Log.v(TAG,
                        "writeAudioSampleData: inputBuffer unavailable");
                drain(false);
                inputBuffer = mAudioEncoder.dequeueInputBuffer();
                long nowTimeUs = System.nanoTime() / 1000;
                long elapsedUs = nowTimeUs - startTimeUs;
                if (elapsedUs >= DEQUEUE_INPUT_BUFFER_TIMEOUT_US) {
                    throw new RuntimeException(
                            "AudioEncoder failed! InputBuffer is unavailable");
                }
            }
            // Queues an empty input buffer flagged END_OF_STREAM and leaves the loop before info
            // is read.
            if (byteBuf == null) {
                mAudioEncoder.queueInputBuffer(0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }

            final int remaining = inputBuffer.remaining();
            // Copies as much of the rest of the chunk as the buffer can hold. For example, 8192
            // bytes left and 4096 bytes free gives c = 4096, and the loop runs again for the rest.
            final int c = Math.min(remaining, info.size - offset);
            assert c % blockSize == 0;

            inputBuffer.put(byteBuf, offset, c);
            // Converts the byte offset to frames, then to microseconds. For stereo, blockSize is
            // 4; offset 4096 gives 1024 frames, and 1024 * 1,000,000 / 44100 = 23219 µs after the
            // chunk's own time.
            long presentationTimeUs = (long) (info.presentationTimeUs + offset
                    / blockSize * 1000000L / mAudioSampleRate);
            Log.v(TAG, "mAudioEncoder.queueInputBuffer: size:" + c
                    + " presentationTimeUs:" + presentationTimeUs);
            // Every piece carries the caller's flags unchanged.
            mAudioEncoder.queueInputBuffer(c, presentationTimeUs, info.flags);

            offset += c;
        } while (offset < info.size);
    }

    private boolean drainAudio(boolean newEndOfStream) {
        boolean available = true;

        // Same gating as drainVideo: poll until the audio format is known, then only after the
        // muxer has started.
        if (mMuxerStarted || !mAudioReady) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int trackIndex = mAudioEncoder.drainEncoder(info, newEndOfStream);
            if (trackIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only
                // happen once
                MediaFormat newFormat = mAudioEncoder.getOutputFormat();
                if (mAudioReady)
                    throw new RuntimeException("format changed twice");

                if (mAudioTrackIndex == -1) {
                    // Only add track when track index has been un-set
                    mAudioTrackIndex = mMuxer.addTrack(newFormat);
                }
                mAudioReady = true;

                startMuxerIfAllTracksReady();
            } else {
                if (newEndOfStream) {
                    info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mIsAudioEndOfStream = true;
                    available = false;
                }

                // Unlike drainVideo, the buffer is only inspected and released when the result is
                // a real buffer index.
                if (trackIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the
                        // muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                        Log.d(TAG,
                                "drainAudio: ignoring BUFFER_FLAG_CODEC_CONFIG");
                        info.size = 0;
                    }

                    if (info.size > 0 || mIsAudioEndOfStream == true) {
                        ByteBuffer buf = mAudioEncoder
                                .getOutputBuffer(trackIndex);

                        Log.d(TAG, "drainAudio: presentationTimeUs="
                                + info.presentationTimeUs + " size: "
                                + info.size);
                        Log.v(TAG,
                                "Muxer write Audio time: "
                                        + info.presentationTimeUs);
                        mMuxer.writeSampleData(mAudioTrackIndex, buf, info);
                    }

                    mAudioEncoder.releaseOutputBuffer(trackIndex);
                }
            }
        }

        return available;
    }

    /**
     * Takes mBlockObj rather than the session monitor, so a caller is not blocked while drain or
     * writeAudioSampleData runs.
     */
    public long getMuxerVideoTimeUs() {
        synchronized (mBlockObj) {
            return mMuxerVideoTimeUs;
        }
    }

    /**
     * Forwards to the video encoder without a null check, so the session needs a video track.
     */
    public void encodeCurrentFrameBuffer(int width, int height, long presentationTimeUs) {
        mVideoEncoder.encodeCurrentFrameBuffer(width, height, presentationTimeUs);
    }
    

    /**
     * Reached from both drain paths. mMuxerStarted makes sure only the first call with both tracks
     * ready starts the muxer.
     */
    private void startMuxerIfAllTracksReady() {
        if (!mMuxerStarted && mVideoReady && mAudioReady) {
            mMuxer.start();
            mMuxerStarted = true;
        }
    }
}
