/*
 * Plays one audio or video track of a media file by pulling compressed samples from a MediaSource,
 * feeding them to a MediaDecoder and handing decoded MediaSample objects to a sink. addSink must
 * run first, because it builds the source and decoder; until then, and after release, the other
 * public methods return early through isInitialized. The source starts lazily: the first seekTo,
 * nextSample or requestFrame calls init, which starts it at the mark-in time and decodes one
 * sample. Audio is read with nextSample and seekToAudioSample. Video uses requestFrame, which
 * reuses the cached frame, decodes forward or seeks first. Every public method synchronizes on the
 * instance, since they share the cached frame, frame interval, EOS time and stall timers.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.ErrorHandler.Error;
import com.torletro.cesar.renderengine.ErrorHandler.Extra;

import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public class MediaPlaybackSession {
    private static final String TAG = "MediaPlaybackSession";

    private static final boolean DEBUG_LOG = true;
    private static final boolean DEBUG_LOG_BUFFER = false;// For verbose log

    /**
     * Byte step per sample period used to trim an audio buffer in seekToAudioSample;
     * getBytesPerSample reports the same value.
     */
    private static final int DEFAULT_BYTE_PER_SAMPLE = 4;
    private static final long INVALID_PTS = -1L;

    private static final long DEQUEUE_INPUT_BUFFER_TIMEOUT_US = 10000L;
    private static final long DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 2000L;
    /**
     * Limits on how long dequeues may keep failing in a row: 1000 × 10,000 µs = 10 s for input,
     * and 1000 × 2,000 µs = 2 s for output. Past either limit the media is marked unsupported.
     */
    private static final long DEQUEUE_INPUT_BUFFER_TIMEOUT_US_MANUALLY = 1000 * DEQUEUE_INPUT_BUFFER_TIMEOUT_US;
    private static final long DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US_MANUALLY = 1000 * DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US;
    /**
     * 30 ms starting guess; dropFramesTo replaces it with the measured gap between decoded frames.
     */
    private static final long DEFAULT_FRAME_INTERVAL_US = 30000L;
    /**
     * 2,000,000 µs = 2 s: a forward request within this distance of the cached frame is reached by
     * decoding forward instead of seeking.
     */
    private static final long FRAME_DROP_THRESHOLD = 2 * 1000 * 1000;
    private static final long FRAME_IN_QUEUE = 32L;

    private final String mMimePrefix; // "video/"/ "audio/"
    private final String mMediaPath;

    private MediaSource mSource = null;
    private MediaDecoder mDecoder = null;
    private MediaSinkBase mSink = null;
    /**
     * Set by init from the source's first sample time and only logged.
     */
    private long mFirstSampleTimeUs;
    /**
     * When true, dequeueOutputBuffer copies every decoded output into the single array
     * mDecodedBuffer instead of allocating a new one.
     */
    private boolean bReuseSingleDecodeBuffer = false;
    private byte[] mDecodedBuffer = null;//Only used when bReuseSingleDecodeBuffer == true
    /**
     * Time of the next sample the source will deliver. It turns negative once the source is
     * exhausted, which ends hasMoreFrame and the retry loop in decodeSampleAndRetryUntilSuccess.
     */
    private long mLatestSampleTimeUs = 0;
    /**
     * Current estimate of one frame's duration. It sets how wide a cached frame counts as covering
     * a request and the backward seek window.
     */
    private long mFrameIntervalUs = DEFAULT_FRAME_INTERVAL_US;
    /**
     * Last decoded video frame, returned by requestFrame. stop and release reset it to the invalid
     * sample, which forces the next request down the seek path.
     */
    private MediaSample mLatestDecodedMediaSample = MediaSample.InvalidMediaSample;
    private final MediaSession.Type mMediaType;
    private final int mAudioBitDepth = 0;
    /**
     * Filled from the decoder's output format for audio; seekToAudioSample needs mSampleRate to
     * turn a time offset into bytes.
     */
    private int mChannelCount = 0;
    private int mSampleRate = 0;
    private final int mBytesPerSample = DEFAULT_BYTE_PER_SAMPLE;
    /**
     * Set once a dequeue stalls past its manual limit and never cleared here. After that, input
     * returns UNSUPPORTED_MEDIA and output returns an invalid sample.
     */
    private boolean mUnsupportedMedia = false;
    /**
     * Start times in microseconds of the current run of failed input and output dequeues, or -1
     * when no run is pending.
     */
    private long mTryDequeueInputBufferStartTimeOutUs = -1;
    private long mTryDequeueOutputBufferStartTimeOutUs = -1;
    private boolean mUseSoftwareDecode = false;
    /**
     * Stays -1 until queueInputBuffer finds the source exhausted.
     */
    private long mEOSPresentationTimeUs = -1;
    /**
     * Used to skip repeated requests for the same time and to detect backward requests in
     * isInFrameSeekRange.
     */
    private long mLastPresentationTimeUs = -1;//the last frame time

    public synchronized long getEOSPresentationTimeUs() {
        return mEOSPresentationTimeUs;
    }

    @SneakyThrows
    MediaPlaybackSession(String mediaPath, MediaSession.Type type) {
        mMediaPath = mediaPath;
        mMediaType = type;

        switch (type) {
            case AUDIO:
                mMimePrefix = "audio/";
                break;
            case VIDEO:
                mMimePrefix = "video/";
                break;
            default:
                throw new IOException("Unexpected type: " + type);
        }

        debugLog(TAG);
    }

    private void debugLog(String message) {
        if (DEBUG_LOG) {
            Log.d(TAG, mMediaPath + " [" + mMimePrefix + "]: " + message);
        }
    }

    private void debugLogW(String message) {
        if (DEBUG_LOG) {
            Log.w(TAG, mMediaPath + " [" + mMimePrefix + "]: " + message);
        }
    }

    private void debugLogBuffer(String message) {
        if (DEBUG_LOG_BUFFER) {
            debugLog(message);
        }
    }

    /**
     * Each call builds a new source and decoder and starts the decoder. Video decodes onto the
     * sink's surface, while audio gets a null surface so its output is read back as bytes.
     */
    @SneakyThrows
    public synchronized void addSink(MediaSinkBase sink, boolean useSoftwareDecode) {
        debugLog("addSink");
        mSink = sink;

        mSource = new MediaSource(mMediaPath, mMimePrefix);
        mUseSoftwareDecode = useSoftwareDecode;

        MediaFormat format = mSource.getFormat();
        debugLog("addSink: format:" + format + " useSoftwareDecode:" + useSoftwareDecode);
        Surface surface = (mMediaType == MediaSession.Type.VIDEO ? mSink.getDecoderSurface() : null);
        mDecoder = new MediaDecoder(format, surface, mMediaPath, useSoftwareDecode);
        debugLog("addSink: start decoder... ");
        mDecoder.start();
        debugLog("addSink END");
    }

    public void seekTo(long timeUS, long markInTimeUS) {
        seekTo(timeUS, markInTimeUS, 0 /*flag*/);
    }

    /**
     * If the source has not started, this runs init at markInTimeUS, and timeUS is only logged.
     * Otherwise it seeks the source and flushes the decoder. On failure it flushes, seeks once
     * more and reports to ErrorHandler if that fails too. Because flush() returns true, a failure
     * can only come from mSource.seekTo.
     */
    public synchronized void seekTo(long timeUS, long markInTimeUS, int flag) {
        if (!isInitialized("seekTo"))
            return;

        debugLog("seekTo: timeUS:" + timeUS + " markInTimeUS:" + markInTimeUS);
        if (!mSource.isStarted()) {
            debugLog("seekTo: " + timeUS + " do init...");
            init(timeUS, markInTimeUS);
        } else {
            boolean bIsSuccess = false;
            if (mSource.seekTo(timeUS, flag)) {
                bIsSuccess = flush();
            }

            if (!bIsSuccess) {
                Log.w(TAG, "seekTo: " + timeUS + " FAILED, retry it ...");
                mDecoder.flush();
                if (mSource.seekTo(timeUS, flag)) {
                    bIsSuccess = flush();
                }

                if (!bIsSuccess) {
                    Log.e(TAG, "seekTo: " + timeUS + " FAILED !");
                    ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(Error.MEDIA_ERROR_IO, Extra.EXTRA_SEEK, "flushVideoTo fail!"));
                }
            }
        }

        debugLog("seekTo: " + timeUS + " END");
    }

    /**
     * True only between addSink and release, when both the decoder and the source exist.
     */
    private boolean isInitialized(String caller) {
        if (mDecoder == null) {
            debugLogW(caller + ": mDecoder == null");
            return false;
        } else if (mSource == null) {
            debugLogW(caller + ": mSource == null");
            return false;
        }

        return true;
    }

    /**
     * Positions audio at timeUS and delivers one sample that starts there. If the decoded sample
     * starts earlier, its head is trimmed. With no sample rate known yet, the sample is delivered
     * untrimmed.
     */
    public synchronized void seekToAudioSample(long timeUS) {
        if (!isInitialized("seekToAudioSample"))
            return;

        if (mMediaType != MediaSession.Type.AUDIO)
            throw new UnsupportedOperationException("Non-audio type does NOT support this operation");

        debugLog("seekToAudioSample: " + timeUS);
        // Passing timeUS as the mark-in time makes a lazy init start the source at the requested
        // time.
        seekTo(timeUS, timeUS);

        MediaSample mediaSample = decodeSampleAndRetryUntilSuccess();

        if (mediaSample.isValid()) {
            if (mediaSample.info.presentationTimeUs >= timeUS) {
                debugLog("seekToAudioSample: " + timeUS + " END - mediaSample.info.presentationTimeUs > timeUS");
                mSink.onSampleRead(mediaSample);
            } else {
                // Sample Rate: the count of audio samples per second
                if (mSampleRate > 0) {
                    // Truncated to whole microseconds, e.g. 48,000 Hz gives (long)20.83 = 20 µs.
                    long sampleTimeUSPerChannel = (long) (1E06 / mSampleRate);

                    long offsetUS = timeUS - mediaSample.info.presentationTimeUs;
                    // Example: sample at 1,000,000 µs, request at 1,000,500 µs, 48 kHz → 500 / 20
                    // = 25 periods × 4 = 100 bytes skipped, size shrinks by 100, and the timestamp
                    // becomes 1,000,500.
                    long offset = (offsetUS / sampleTimeUSPerChannel) * DEFAULT_BYTE_PER_SAMPLE;

                    mediaSample.info.offset += offset;
                    mediaSample.info.size -= offset;
                    mediaSample.info.presentationTimeUs = timeUS;

                    // With no byte buffer there is nothing to bounds-check, so the adjusted info
                    // is delivered as is.
                    if (!mediaSample.hasSampleBuffer()) {
                        debugLogW("seekToAudioSample: " + timeUS + " END - mediaSample.sample == null");
                        mSink.onSampleRead(mediaSample);
                        return;
                    }

                    // If the trimmed window falls outside the copied data, nothing is delivered at
                    // all.
                    if (mediaSample.info.offset < 0
                            || mediaSample.info.size < 0
                            || (mediaSample.info.offset + mediaSample.info.size) > mediaSample.getSampleLength()) {
                        Log.e(TAG, "seekToAudioSample: " + timeUS + " END - Out-of-bounds (ERROR)");
                        return;
                    }
                }

                debugLog("seekToAudioSample: " + timeUS + " END");
                mSink.onSampleRead(mediaSample);
            }
        }
    }

    /**
     * Delivers one decoded sample to the sink and reports whether more may follow. A sample that
     * reports EOS returns false. An invalid result delivers nothing and returns true, so the
     * caller polls again.
     */
    public synchronized boolean nextSample() {
        if (!isInitialized("nextSample"))
            return false;

        boolean bHasNextSample = false;

        debugLogBuffer("nextSample");
        if (!mSource.isStarted()) {
            // Lazy start at the beginning of the track.
            init(0, 0);
        }

        MediaSample mediaSample = decodeSampleAndRetryUntilSuccess();

        if (mediaSample.isValid()) {
            if (!mediaSample.isReachedEOS()) {
                bHasNextSample = true;
            }

            mSink.onSampleRead(mediaSample);
        } else {
            bHasNextSample = true;
        }

        debugLogBuffer("nextSample: bHasNextSample:" + bHasNextSample + " END");

        return bHasNextSample;
    }

    /**
     * Delivers the frame for timeUS to the sink. It returns whether the source still has samples,
     * not whether this frame was found.
     */
    public synchronized boolean requestFrame(long timeUS, long markInTimeUS, boolean isSeek) {
        if (!isInitialized("requestFrame"))
            return false;

        boolean bHasMoreFrame = false;

        debugLogBuffer("requestFrame: presentationTimeUs:" + timeUS + " markInTimeUs:" + markInTimeUS + " isFastSeek:" + isSeek);
        if (!mSource.isStarted()) {
            init(timeUS, markInTimeUS);
        }

        // same frame
        if (timeUS == mLastPresentationTimeUs) {
            debugLogW("requestFrame: same frame... skip... presentationTimeUs:" + timeUS);
            return true;
        }

        // Example with the cached frame at 1,000,000 µs and a 33,333 µs interval: a request at
        // 1,020,000 is Normal, one at 1,500,000 is DropFrame, and one at 3,100,000 is
        // SeekDropFrame.
        FrameStatus frameStatus = getFrameStatus(timeUS);
        if (frameStatus != FrameStatus.Normal) {
            if (frameStatus == FrameStatus.DropFrame) {
                dropFramesTo(timeUS);
            } else if (frameStatus == FrameStatus.SeekDropFrame) {
                seekDropFramesTo(timeUS, markInTimeUS, isSeek);
            }
        }

        // Distance between the frame about to be delivered and the request; only logged.
        long offset = mLatestDecodedMediaSample.info.presentationTimeUs - timeUS;

        debugLogBuffer("requestFrame: " + timeUS + " END"
                + " - mFrameIntervalUs:" + mFrameIntervalUs
                + " last.presentationTimeUs:" + mLatestDecodedMediaSample.info.presentationTimeUs
                + " offset:" + offset + " hasMoreFrame:" + hasMoreFrame()
                + " mFirstSampleTimeUs:" + mFirstSampleTimeUs
        );

        // Recorded before delivery, so an identical follow-up request takes the same-frame
        // shortcut.
        mLastPresentationTimeUs = timeUS;

        // The cached frame is delivered even when decoding stopped short of timeUS, for example at
        // EOS.
        mSink.onSampleRead(mLatestDecodedMediaSample);

        bHasMoreFrame = hasMoreFrame();

        return bHasMoreFrame;
    }

    /**
     * After the seek, decoding resumes from the frame it lands on. In fast-seek mode, if that
     * frame is still before mark-in, decoding runs only to markInTimeUS. Example: mark-in 5 s,
     * landed frame 4.8 s, request 7 s → decode to 5 s.
     */
    private void seekDropFramesTo(long timeUS, long markInTimeUS, boolean isFastSeek) {
        debugLog("seekDropFramesTo: " + timeUS + "... do frame seeking...");
        seekTo(timeUS, markInTimeUS);
        mLatestDecodedMediaSample = decodeSampleAndRetryUntilSuccess();
        if (mLatestDecodedMediaSample.isValid()) {
            if (!isFastSeek || mLatestDecodedMediaSample.info.presentationTimeUs >= markInTimeUS) {
                dropFramesTo(timeUS);
            } else {
                dropFramesTo(markInTimeUS);
            }
        }
    }

    /**
     * Chooses how requestFrame reaches timeUS. Inside the cached frame's interval needs nothing.
     * Inside the seek range, it decodes forward. Anything else needs a seek.
     */
    private FrameStatus getFrameStatus(long timeUS) {
        if (isInCurrentFrame(mLatestDecodedMediaSample, timeUS)) {
            return FrameStatus.Normal;
        } else if (isInFrameSeekRange(mLatestDecodedMediaSample, timeUS)) {
            return FrameStatus.DropFrame;
        } else if (!isInFrameSeekRange(mLatestDecodedMediaSample, timeUS)) {
            return FrameStatus.SeekDropFrame;
        }

        return FrameStatus.Normal;
    }

    /**
     * Both ends are inclusive, and an invalid cached frame never matches.
     */
    private boolean isInCurrentFrame(MediaSample mediaSample, long timeUS) {
        return (mediaSample.isValid()
                && timeUS >= mediaSample.info.presentationTimeUs
                && timeUS <= (mediaSample.info.presentationTimeUs + mFrameIntervalUs)
                )
                ;
    }

    /**
     * False only once the source has run out of samples.
     */
    private boolean hasMoreFrame() {
        return mLatestSampleTimeUs >= 0;
    }

    /**
     * Flushes and stops the decoder and drops the cached frame; the source keeps its position and
     * started state.
     */
    public synchronized void stop() {
        if (!isInitialized("stop"))
            return;

        debugLog("stop");
        flush();

        mDecoder.stop();
        mLatestDecodedMediaSample = MediaSample.InvalidMediaSample;
        debugLog("stop END");
    }

    /**
     * Frees the decoder and source and nulls them, so every later call returns early until addSink
     * runs again.
     */
    public synchronized void release() {
        if (!isInitialized("release"))
            return;

        debugLog("release");
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }

        if (mSource != null) {
            mSource.release();
            mSource = null;
        }

        mLatestDecodedMediaSample = MediaSample.InvalidMediaSample;
        debugLog("release END");
    }

    public synchronized int getAudioBitDepth() {
        return mAudioBitDepth;
    }

    public synchronized int getBytesPerSample() {
        return mBytesPerSample;
    }

    /**
     * Moving forward, the window is [pts, pts + 2 s). For a request at or before the last one, it
     * shrinks to a single frame interval, so backward moves outside the cached frame always seek.
     */
    private boolean isInFrameSeekRange(MediaSample mediaSample, long timeUS) {
        if (!mediaSample.isValid())
            return false;

        long frameSeekRange = FRAME_DROP_THRESHOLD;
        if (timeUS <= mLastPresentationTimeUs) //seek backward
            frameSeekRange = mFrameIntervalUs;

        return (timeUS >= mediaSample.info.presentationTimeUs
                && timeUS < (mediaSample.info.presentationTimeUs + frameSeekRange));
    }

    /**
     * Decodes and discards frames until one whose interval reaches timeUS, the stream ends, or
     * nothing valid decodes. Each decoded frame replaces the cached one.
     */
    private void dropFramesTo(long timeUS) {
        if (!isInitialized("dropFramesTo"))
            return;

        // A positive EOS time means the end is known; requests past it leave the cached frame
        // untouched.
        if (mEOSPresentationTimeUs > 0
                && timeUS > mEOSPresentationTimeUs) {
            debugLog("dropFramesTo: presentationTimeUs > mEOSPresentationTimeUs: do nothing...");
            return;
        }

        debugLogBuffer("dropFramesTo: " + timeUS);

        long currentPresentationTimeUs = -1;

        for (;;) {
            if (!isInitialized("dropFramesTo while-loop"))
                return;

            MediaSample mediaSample = decodeSampleAndRetryUntilSuccess();
            if (!mediaSample.isValid()) {
                break;
            }

            currentPresentationTimeUs = mediaSample.info.presentationTimeUs;
            debugLogBuffer("dropFramesTo: currentPresentationTimeUs=" + currentPresentationTimeUs);

            if (mLatestDecodedMediaSample.isValid()) {
                debugLogBuffer("dropFramesTo: mLatestDecodedMediaSample.info.presentationTimeUs=" + mLatestDecodedMediaSample.info.presentationTimeUs);

                // Only a positive gap between consecutive frames updates the interval, so repeated
                // or out-of-order timestamps keep the old estimate.
                long frameInterval = currentPresentationTimeUs - mLatestDecodedMediaSample.info.presentationTimeUs;
                if (frameInterval > mFrameIntervalUs) {
                    mFrameIntervalUs = frameInterval;
                } else if (frameInterval > 0) {
                    mFrameIntervalUs = frameInterval;
                }
            }

            mLatestDecodedMediaSample = mediaSample;

            // +mFrameIntervalUs: current frame => next frame
            boolean foundIt = timeUS <= (currentPresentationTimeUs + mFrameIntervalUs);
            if (foundIt) {
                debugLog("dropFramesTo: Found request frame");
                break;
            }

            if (mediaSample != null) {
                // Without this check, a stream ending before timeUS would keep asking for more
                // samples.
                if ((mediaSample.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                    debugLog("dropFramesTo: Reached EOS");
                    break;
                }
            }
        }

        debugLogBuffer("dropFramesTo: " + timeUS + " END"
                + " - mFrameIntervalUs:" + mFrameIntervalUs
                + " currentPresentationTimeUs:" + currentPresentationTimeUs
        );
    }

    private boolean flush() {
        mDecoder.flush();
        return true;
    }

    /**
     * Takes effect on the next decoded output.
     */
    public synchronized void setReuseSingleDecodedBuffer(boolean bYes) {
        debugLog("setReuseSingleDecodedBuffer:" + bYes);
        bReuseSingleDecodeBuffer = bYes;
    }

    /**
     * Null until addSink has run or after release.
     */
    public synchronized MediaFormat getFormat() {
        if (!isInitialized("getFormat"))
            return null;

        return mSource.getFormat();
    }

    public synchronized MediaFormat getOutputFormat() {
        if (!isInitialized("getOutputFormat"))
            return null;

        return mDecoder.getOutputFormat();
    }

    /**
     * Starts the source at markInTimeUS (timeUS is only logged), records the first sample time and
     * decodes one sample to seed the cached frame. Returns true when that sample is valid.
     */
    private boolean init(long timeUS, long markInTimeUS) {
        if (!isInitialized("init"))
            return false;

        boolean bInit = false;

        debugLog("init: presentationTimeUs:" + timeUS + " markInTimeUs:" + markInTimeUS);

        long prevTimeMS = System.currentTimeMillis();
        mSource.start(markInTimeUS);
        mLatestSampleTimeUs = mSource.getSampleTime();
        mFirstSampleTimeUs = mLatestSampleTimeUs; // let's assume mFirstSampleTimeUs is the first sample time.
        debugLog("init: mLatestSampleTimeUs:" + mLatestSampleTimeUs);

        MediaSample mediaSample = decodeSampleAndRetryUntilSuccess();
        if (mediaSample.isValid()) {
            bInit = true;
            mLatestDecodedMediaSample = mediaSample;
        }

        debugLog("init - COMPLETED IN " + (System.currentTimeMillis() - prevTimeMS) + " ms");

        return bInit;
    }

    /**
     * Loops until a valid sample arrives, the decoder signals EOS, or the source runs out. A
     * stalled decoder does not loop forever: after the manual timeouts the dequeue calls throw,
     * and the media, marked unsupported, ends there.
     */
    private MediaSample decodeSampleAndRetryUntilSuccess() {
        if (!isInitialized("decodeSampleAndRetryUntilSuccess"))
            return MediaSample.InvalidMediaSample;

        debugLogBuffer("decodeSampleAndRetryUntilSuccess");

        MediaSample mediaSample = MediaSample.InvalidMediaSample;
        for (;;) {
            mediaSample = decodeSample();
            if (mediaSample.isValid())
                break;

            debugLogBuffer("decodeSampleAndRetryUntilSuccess - try again...");
            // Sleeping for zero milliseconds gives other threads a chance to run between attempts.
            sleep(0);

            // Stops on EOS, when the source is exhausted, or after a stall marked the media
            // unsupported.
            if (mediaSample.isReachedEOS() || mLatestSampleTimeUs < 0 || mUnsupportedMedia) {
                break;
            }
        }

        // When the source is exhausted (or unsupported) and nothing more was decoded, callers get
        // an EOS sample instead of an invalid one, so their loops can stop.
        if ((mLatestSampleTimeUs < 0 || mUnsupportedMedia) && !mediaSample.isValid()) {
            mediaSample = MediaSample.createEOSMediaSample();
        }

        debugLogBuffer("decodeSampleAndRetryUntilSuccess END");

        return mediaSample;
    }

    /**
     * Does one input step, then at most one output step. TRY_LATER still tries output, so a full
     * decoder keeps draining while no input buffer is free.
     */
    private MediaSample decodeSample() {
        if (!isInitialized("decodeSample"))
            return MediaSample.InvalidMediaSample;

        MediaSample ret = MediaSample.InvalidMediaSample;
        QueueInputBufferState queueInputBufferState = queueInputBuffer();
        switch (queueInputBufferState) {
            case REACH_EOS:
                ret = MediaSample.createEOSMediaSample(); // Return an EOS media sample to stop queueInputBuffer()
                break;
            case UNSUPPORTED_MEDIA:
                break;
            default:
                ret = dequeueOutputBuffer();
                break;
        }

        return ret;
    }

    enum FrameStatus {
        Normal,         // Request time is in the frame range
        DropFrame,      // Decode forward
        SeekDropFrame,  // Seek and decode forward
    }

    enum QueueInputBufferState {
        UNSUPPORTED_MEDIA,
        TRY_LATER,
        REACH_EOS,
        SUCCESS,
    }

    @SneakyThrows
    private QueueInputBufferState queueInputBuffer() {
        if (!isInitialized("queueInputBuffer"))
            return QueueInputBufferState.TRY_LATER;

        if (mUnsupportedMedia) {
            return QueueInputBufferState.UNSUPPORTED_MEDIA;
        }

        debugLogBuffer("queueInputBuffer");
        ByteBuffer inputByteBuffer = null;

        inputByteBuffer = mDecoder.dequeueInputBuffer(DEQUEUE_INPUT_BUFFER_TIMEOUT_US);

        if (inputByteBuffer == null) {
            debugLogBuffer("queueInputBuffer - input buffer == null");
            // The first failure records its start time, and later failures compare against it.
            // Example: starting at T, a null buffer at T + 10 s marks the media unsupported and
            // throws.
            long currentTimeUS = System.nanoTime() / 1000;
            if (mTryDequeueInputBufferStartTimeOutUs == -1) {
                mTryDequeueInputBufferStartTimeOutUs = currentTimeUS;
            }

            if ((currentTimeUS - mTryDequeueInputBufferStartTimeOutUs) >= DEQUEUE_INPUT_BUFFER_TIMEOUT_US_MANUALLY) {
                mUnsupportedMedia = true;
                throw new IOException("Dequeue input buffer Failed!");
            }

            return QueueInputBufferState.TRY_LATER;
        }

        // Any successful dequeue ends the stall run.
        mTryDequeueInputBufferStartTimeOutUs = -1;

        // Read before the data, because this is the timestamp queued with the sample.
        mLatestSampleTimeUs = mSource.getSampleTime();
        int sampleSize = mSource.readSampleData(inputByteBuffer, 0);
        // A negative size means no data remains, and nothing is queued.
        if (sampleSize < 0) {
            debugLogW("Reach EOS"
                            + " mEOSPresentationTimeUs:" + mEOSPresentationTimeUs
            );
            return QueueInputBufferState.REACH_EOS;
        }

        mDecoder.queueInputBuffer(sampleSize, mLatestSampleTimeUs, 0);
        long previousSampleTimeUs = mLatestSampleTimeUs;

        debugLogBuffer("queueInputBuffer advance mLatestSampleTimeUs:" + mLatestSampleTimeUs);
        // After a successful advance, the next sample's time becomes current; a negative time
        // marks the source as exhausted.
        if (mSource.advance()) {
            mLatestSampleTimeUs = mSource.getSampleTime();
        }
        debugLogBuffer("queueInputBuffer advanced mLatestSampleTimeUs:" + mLatestSampleTimeUs);

        // The EOS time is the cached decoded frame's timestamp, or the last queued sample's time
        // if nothing valid is cached yet.
        if (mLatestSampleTimeUs < 0) {//reach EOS
            if (mLatestDecodedMediaSample.isValid()) {
                mEOSPresentationTimeUs = mLatestDecodedMediaSample.info.presentationTimeUs;
            } else {
                mEOSPresentationTimeUs = previousSampleTimeUs;
            }
        }

        return QueueInputBufferState.SUCCESS;
    }

    /**
     * Handles one output dequeue. Format and buffer-change notices and empty polls return the
     * invalid sample, so decodeSampleAndRetryUntilSuccess tries again.
     */
    @SneakyThrows
    private MediaSample dequeueOutputBuffer() {
        if (!isInitialized("dequeOutputBuffer"))
            return MediaSample.InvalidMediaSample;

        if (mUnsupportedMedia) {
            return MediaSample.InvalidMediaSample;
        }

        MediaFormat format = null;
        MediaSample mediaSample = MediaSample.InvalidMediaSample;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        int index = mDecoder.dequeueOutputBuffer(info, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
        debugLogBuffer("dequeueOutputBuffer: " + Integer.toString(index));

        switch (index) {
            // For audio, this captures the channel count and sample rate before passing the new
            // format to the sink.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                mTryDequeueOutputBufferStartTimeOutUs = -1;
                format = mDecoder.getOutputFormat();
                if (mMediaType == MediaSession.Type.AUDIO) {
                    mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
                if (mSink != null) {
                    mSink.onOutputFormatChanged(format);
                }
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                mTryDequeueOutputBufferStartTimeOutUs = -1;
                break;
            default:
                if (index < 0) {
                    // Any other negative index is treated as "try again later"
                    long currentTimeUS = System.nanoTime() / 1000;
                    // Same stall clock as the input side, but with a 2 s limit.
                    if (mTryDequeueOutputBufferStartTimeOutUs == -1) {
                        mTryDequeueOutputBufferStartTimeOutUs = currentTimeUS;
                    }

                    if ((currentTimeUS - mTryDequeueOutputBufferStartTimeOutUs) >= DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US_MANUALLY) {
                        mUnsupportedMedia = true;
                        throw new IOException("Dequeue output buffer Failed!");
                    }
                    break;
                }

                mTryDequeueOutputBufferStartTimeOutUs = -1;
                try {
                    ByteBuffer outputBuffer = mDecoder.getOutputBuffer(index);
                    if (outputBuffer != null) {
                        byte[] buffer = null;
                        if (bReuseSingleDecodeBuffer) {
                            // The shared buffer is sized from an output buffer's limit and is
                            // reallocated when a later output does not fit. Samples in this mode
                            // share one array, so each one is overwritten by the next decode.
                            if (mDecodedBuffer == null || mDecodedBuffer.length < info.size) {
                                mDecodedBuffer = new byte[outputBuffer.limit()];
                            }
                            buffer = mDecodedBuffer;
                        } else {
                            buffer = new byte[info.size];
                        }

                        // Copies info.size bytes starting at the buffer's current position. In
                        // shared-buffer mode, any bytes past info.size keep data from earlier
                        // outputs.
                        outputBuffer.get(buffer, 0, info.size);

                        debugLogBuffer("dequeOutputBuffer END"
                                        + " - last.presentationTimeUs:" + info.presentationTimeUs
                        );

                        mediaSample = MediaSample.createMediaSample(buffer, outputBuffer, info);
                    } else {
                        // No byte buffer is available, as can happen when video decodes onto a
                        // surface; the sample carries only its timing and flags.
                        mediaSample = MediaSample.createMediaSample(null, null, info);
                    }
                } finally {
                    // Returns the index to the decoder on every path, including when the copy
                    // throws.
                    mDecoder.releaseOutputBuffer(index);
                }
                break;
        }

        return mediaSample;
    }

    /**
     * An interrupt is swallowed here, which clears the thread's interrupt status.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
