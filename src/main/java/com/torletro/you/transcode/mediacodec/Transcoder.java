/*
 * Converts one media file into an MP4 holding H.264 video and AAC audio, all on a single thread. A
 * sample extractor reads the input, decoders turn each track's samples into frames, video frames
 * are drawn through an EGL surface into the video encoder while decoded audio bytes are copied
 * into the audio encoder, and a MediaMuxer writes the encoded output. The caller sets the input,
 * output, optional size and listener before starting the thread. run() then builds the components
 * and spins a loop in which each pass moves data one step through extract, video decode, audio
 * decode, video encode, audio encode and mux, and its finally block releases everything. Frame
 * queues with adjustable maximum sizes link neighbouring stages and carry end-of-stream markers
 * forward, while progress and status fields written by run() are read by getProgress, getStatus
 * and isFinished.
 */
package com.torletro.you.transcode.mediacodec;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.torletro.media.CLMediaCodec;
import com.torletro.media.ExtractorSource;
import com.torletro.media.ExtractorSourceBuilder;
import com.torletro.media.SampleExtractor;

import java.nio.ByteBuffer;

/**
 * Runs a whole transcode on its own thread once started. Set the input and output (and optionally
 * the size and listener) first, then poll isFinished, getProgress and getStatus, or wait for the
 * listener's onFinished. The NewApi lint suppression works together with the runtime SDK check at
 * the top of run(), which refuses to work below API 18.
 */
@SuppressLint("NewApi")
public class Transcoder extends Thread {

    //----------------------------------------------------------------------------------------------
    private static final String LOG_TAG = "Transcoder";

    //----------------------------------------------------------------------------------------------
    private static final boolean EXTRA_DECODER_ALLOWED = false;
    /**
     * Default for mRenderToSurface. When true, the video decoder renders into a SurfaceOutput
     * whose image is drawn with GL into the encoder's input surface. When false, decoded bytes go
     * through a FrameConverter instead.
     */
    private static final boolean RENDER_TO_SURFACE = true;

    //----------------------------------------------------------------------------------------------
    private static final float VIDEO_FRAME_RATE = 30.0f;

    //----------------------------------------------------------------------------------------------
    private static final String VIDEO_MIME = "video/avc";
    /**
     * Output codec types: H.264 video and AAC audio, both written into an MPEG-4 container by the
     * muxer.
     */
    private static final String AUDIO_MIME = "audio/mp4a-latm";

    //----------------------------------------------------------------------------------------------
    private static final long TIMEOUT_MS_DEQUEUE_INPUT = 1000L;
    /**
     * Passed as the timeout to every dequeueInputBuffer and dequeueOutputBuffer call. MediaCodec
     * reads that argument in microseconds, so each wait on the encoders lasts at most 1000 µs
     * before INFO_TRY_AGAIN_LATER or a negative index comes back.
     */
    private static final long TIMEOUT_MS_DEQUEUE_OUTPUT = 1000L;
    /**
     * After end of stream has been sent to the video decoder, more than this many consecutive
     * output timeouts make the loop invent its own end-of-stream frame. Any real decoder output
     * resets the count, so only an unbroken run of 21 timeouts triggers it.
     */
    private static final int VIDEO_EOS_MAX_WAIT_COUNT = 20;
    /**
     * Once a sample queue refuses a push more than this many times in a row, each further refusal
     * raises its maximum size by 2. For example, with a limit of 10, the sixth refusal raises it
     * to 12 and the seventh to 14, until a push succeeds and resets the count.
     */
    private static final int SAMPLE_STALL_MAX_COUNT = 5;

    //----------------------------------------------------------------------------------------------
    private boolean mExtraDecoderAllowed = EXTRA_DECODER_ALLOWED;
    /**
     * Input file path. It takes precedence over mAssetFileDescriptor when both are set, both for
     * the extractor source and for the rotation lookup.
     */
    private String mInputPath = null;
    /**
     * Created in run() from the chosen source and released and nulled in its finally block.
     */
    private SampleExtractor mExtractor = null;
    /**
     * Video decoder for the last video track seen, or null when the input has no usable video
     * track.
     */
    private CLMediaCodec mVideoDecoder = null;
    /**
     * Decided after the video decoder starts. When true, decoded video frames whose time runs
     * backwards are released without rendering instead of being passed to the encoder.
     */
    private boolean mDropAbnormalVideoFrame = false;
    /**
     * Can be overwritten in run() by the extra decoder's isSurfaceSupported(), which then also
     * decides whether a FrameConverter is built.
     */
    private boolean mRenderToSurface = RENDER_TO_SURFACE;
    /**
     * Audio decoder for the last audio track seen, or null when the input has no audio track.
     */
    private CLMediaCodec mAudioDecoder = null;
    /**
     * Target file for the MPEG-4 muxer. It must be set before start, or run() fails with
     * STATUS_ERROR_INVALID_INPUT.
     */
    private String mOutputPath = null;
    /**
     * Tracks are added lazily when each encoder first reports its output format, and the muxer is
     * started only once every input track has one.
     */
    private MediaMuxer mMuxer = null;
    /**
     * Created and configured while scanning the video track, then fed through an input surface
     * rather than through input buffers.
     */
    private MediaCodec mVideoEncoder = null;
    /**
     * Stays null until the audio decoder reports its first output format, because the encoder
     * takes its sample rate and channel count from that format.
     */
    private MediaCodec mAudioEncoder = null;
    /**
     * Durations come from the track formats, and the presentation fields hold the time of the last
     * sample written to the muxer. -1 means unknown, and getProgress ignores a track whose pair is
     * not both non-negative.
     */
    private long mAudioDurationUs = -1;
    private long mVideoDurationUs = -1;
    private long mAudioPresentationUs = -1;
    private long mVideoPresentationUs = -1;
    /**
     * Passed into every DecodedFrame built from video decoder output.
     */
    private float mFrameRate = VIDEO_FRAME_RATE;
    /**
     * Defaults only: the sample rate and channel count are replaced by the audio decoder's output
     * format before the encoder is made, while the bit depth stays 16.
     */
    private int mAudioSampleRate = 48000;
    private int mAudioBitDepth = 16;
    private int mAudioChannelCount = 2;
    /**
     * -1 keeps the input track's size. Only when both width and height differ from -1 does the
     * encoder use them; for example, setOutputSize(1280, -1) still encodes at the input size.
     */
    private int mOutputWidth = -1;
    private int mOutputHeight = -1;

    //----------------------------------------------------------------------------------------------
    private AssetFileDescriptor mAssetFileDescriptor = null;
    /**
     * Set to true in run()'s finally block, so it becomes true on failure as well as on success.
     */
    private boolean mFinished = false;
    /**
     * Outcome of the last run: STATUS_PENDING until it ends, then success or the error status
     * carried by the exception that stopped it.
     */
    private Transcoder$TRANSCODER_STATUS mStatus = Transcoder$TRANSCODER_STATUS.STATUS_PENDING;
    /**
     * Human-readable companion to mStatus. On success the elapsed time is appended; on failure it
     * holds the exception's message.
     */
    private String mStatusMessage = "Pending.";
    /**
     * Wall-clock duration of run() in milliseconds, measured from just before the try block to the
     * start of the finally block.
     */
    private long mElapsedMs = -1;

    //----------------------------------------------------------------------------------------------
    private boolean mCancelRequested = false;

    //----------------------------------------------------------------------------------------------
    private ProgressCallback mProgressListener = null;

    /**
     * FOR DEBUG
     */
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected static void logE(String format, Object... args) {
        // Formats with String.format and logs at error level. This is the only helper here that
        // uses Log.e.
        String message = String.format(format, args);
        Log.e(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    protected static void logW(String format, Object... args) {
        // Logs at debug level, the same as the informational and verbose helpers.
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    protected static void logI(String format, Object... args) {
        // Used for lifecycle messages such as codec choice, configuration and end of stream. It
        // logs at debug level.
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    protected static void logV(String format, Object... args) {
        // Used for per-sample messages from the extractor stage. It logs at debug level.
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    // Video decoder
    protected static void logV1(String format, Object... args) {
        // This helper and the three that follow differ only by the pipeline stage that calls them;
        // all log at debug level under the same tag.
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    // Audio decoder
    protected static void logV2(String format, Object... args) {
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    // Video encoder
    protected static void logV3(String format, Object... args) {
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    // Audio encoder
    protected static void logV4(String format, Object... args) {
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    // Muxer
    protected static void logM(String format, Object... args) {
        // Used for muxer start and per-write messages. It logs at debug level.
        String message = String.format(format, args);
        Log.d(LOG_TAG, message);
    }

    //----------------------------------------------------------------------------------------------
    public void setProgressListener(ProgressCallback progressListener) {
        // The listener's onProgress receives a 0–100 percentage after muxer writes, and onFinished
        // runs once at the end of run(). Both are called on the transcoding thread, not on the
        // caller's thread.
        mProgressListener = progressListener;
    }

    //----------------------------------------------------------------------------------------------
    public void setInputPath(String inputPath) {
        // Read only inside run(), so it must be set before the thread starts.
        mInputPath = inputPath;
    }

    public void setOutputPath(String outputPath) {
        // MPEG-4 output file. It must be set before the thread starts, or run() fails with
        // STATUS_ERROR_INVALID_INPUT.
        mOutputPath = outputPath;
    }

    public void setOutputSize(int width, int height) {
        // Both values must be set for the override to apply. Leaving either at -1 keeps the input
        // track's dimensions.
        mOutputWidth = width;
        mOutputHeight = height;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isFinished() {
        // True once run() has reached its finally block, whatever the outcome. resetState clears
        // it at the start of a run.
        return mFinished;
    }

    //----------------------------------------------------------------------------------------------
    public double getProgress() {
        // Each track's progress is its last muxed presentation time divided by its duration,
        // clamped to 1.0. With both tracks present the slower one wins, so the value never runs
        // ahead of either track.
        double audioProgress = 0;
        double videoProgress = 0;

        // Get Audio progress
        if (mAudioDurationUs >= 0 && mAudioPresentationUs >= 0) {
            // For example, 2,500,000 µs written out of a 10,000,000 µs duration gives 0.25. The
            // clamp keeps a final timestamp past the declared duration from reporting more than
            // 1.0.
            audioProgress = (double) mAudioPresentationUs / mAudioDurationUs;
            if (audioProgress > 1.0)
                audioProgress = 1.0;
        }

        // Get Video progress
        if (mVideoDurationUs >= 0 && mVideoPresentationUs >= 0) {
            videoProgress = (double) mVideoPresentationUs / mVideoDurationUs;
            if (videoProgress > 1.0)
                videoProgress = 1.0;
        }

        // get overall progress
        double progress = 0;
        // With both durations known the minimum is used, so audio at 0.6 and video at 0.4 report
        // 0.4. With only one duration known, that track alone decides, and with none the result
        // stays 0.
        if (mAudioDurationUs >= 0 && mVideoDurationUs >= 0)
            progress = videoProgress < audioProgress ? videoProgress : audioProgress;
        else if (mAudioDurationUs >= 0)
            progress = audioProgress;
        else if (mVideoDurationUs >= 0)
            progress = videoProgress;

        // After success run() sets each presentation time to its duration, so the result is 1.0.
        // After a failure it sets them to 0, so the result drops back to 0.
        return progress;
    }

    //----------------------------------------------------------------------------------------------
    public Transcoder$TRANSCODER_STATUS getStatus() {
        // Until run() ends this is STATUS_PENDING, or STATUS_ERROR_UNSUPPORTED_SDK_VERSION when
        // the SDK check failed.
        return mStatus;
    }

    /**
     * Thread
     */
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        // Holds the wall-clock start so the finally block can compute mElapsedMs.
        long startTimeMs;

        // Below API 18 the method returns before resetState and before the try block. It sets only
        // the status and message, so mFinished is left unchanged and the listener is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_UNSUPPORTED_SDK_VERSION;
            mStatusMessage = "Unsupported SDK version " + Build.VERSION.SDK_INT;
            return;
        }

        // Clears the durations, progress times and status so observers see a fresh pending run
        // with the "Transcoding..." message.
        resetState();

        //------------------------------------------------------------------------------------------
        SurfaceOutput outputSurface = null;
        // These two GL surfaces are owned by this method and released in the finally block.
        // encodeSurface wraps the encoder's input surface, and outputSurface receives the
        // decoder's rendered frames.
        EglSurface encodeSurface = null;

        //------------------------------------------------------------------------------------------
        MediaCodec.BufferInfo videoDecoderOutputBufferInfo = null, audioDecoderOutputBufferInfo = null;
        // Buffer arrays fetched after each codec starts. They are indexed by the buffer index the
        // codec returns and refetched on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer videoDecoderInputBuffers[] = null, videoDecoderOutputBuffers[] = null;
        ByteBuffer audioDecoderInputBuffers[] = null, audioDecoderOutputBuffers[] = null;

        //------------------------------------------------------------------------------------------
        FrameQueue videoSampleQueue = null;
        // Queues linking the stages. Sample queues hold extractor samples when a decoder has no
        // free input buffer, decoded queues hold decoder output buffer indexes until the encoder
        // side consumes them, and encoded queues hold encoder output until the muxer writes it.
        FrameQueue audioSampleQueue = null;
        FrameQueue videoDecodedFrameQueue = null;
        FrameQueue audioDecodedFrameQueue = null;
        FrameQueue videoEncodedFrameQueue = null;
        FrameQueue audioEncodedFrameQueue = null;
        // Built only when decoded video is not rendered to a surface, using the decoder's output
        // color format and size.
        FrameConverter frameConverter = null;

        //------------------------------------------------------------------------------------------
        MediaCodec.BufferInfo videoEncoderOutputBufferInfo = null, audioEncoderOutputBufferInfo = null;
        ByteBuffer videoEncoderOutputBuffers[] = null, videoEncoderInputBuffers[] = null;
        ByteBuffer audioEncoderOutputBuffers[] = null, audioEncoderInputBuffers[] = null;

        //------------------------------------------------------------------------------------------
        int videoTrack, audioTrack, muxerVideoTrack, muxerAudioTrack;
        boolean extractorDone = false;
        boolean videoDecoderStarted = false, audioDecoderStarted = false;
        boolean videoDecoderDone = false, audioDecoderDone = false, audioFormatChanged = false;
        // Set once end of stream has been queued into the video decoder. From then on, decoder
        // output timeouts are counted toward VIDEO_EOS_MAX_WAIT_COUNT.
        boolean videoDecodedEOS = false;
        boolean videoEncoderStarted = false;
        // audioEncoderDone starts true because no audio encoder exists until the audio decoder
        // reports a format. It turns false only when that encoder is created, so an input without
        // audio never waits on the audio encode stage.
        boolean videoEncoderDone = false, audioEncoderDone = true;
        // The loop ends successfully only when muxerDone and both encoder flags are true.
        boolean muxerStarted = false, muxerDone = false;

        //------------------------------------------------------------------------------------------
        int outputRotation = 0;
        // Count consecutive refused pushes per sample queue. Each resets to 0 after a successful
        // push into that queue.
        int videoSampleQueueStallCount = 0;
        int audioSampleQueueStallCount = 0;
        // Shared by the video decode and video encode stages; it holds whichever presentation time
        // was handled last.
        long outputPresentationTimeUs = 0;
        // Last timestamp seen at each stage per track. Each new timestamp is compared with it, and
        // a negative difference means time went backwards, which is logged at error level and can
        // lead to frames being dropped.
        long outputAudioEncodedUs = 0;
        long outputVideoSampleUs = 0;
        long outputAudioSampleUs = 0;
        long outputVideoEncodedUs = 0;
        long outputVideoDecodedUs = 0;
        long outputAudioDecodedUs = 0;
        // Counts consecutive video decoder timeouts after end of stream was sent. It is reset
        // whenever end of stream is queued or a real output buffer arrives.
        int videoEndWaitCount = 0;
        // Per-track flags saying end of stream has either reached the decoder or been queued
        // behind pending samples. The extractor counts as done only when both are set.
        boolean videoInputEOSSent = false, audioInputEOSSent = false;

        // Start to transcode
        startTimeMs = System.currentTimeMillis();

        //------------------------------------------------------------------------------------------
        try {
            // Requires an input (path or asset descriptor) and an output path before any codec
            // work begins.
            if ((mInputPath == null && mAssetFileDescriptor == null) || mOutputPath == null) {
                throw new Transcoder$MyRuntimeException(this, "Input/Output files are not set!",
                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_INVALID_INPUT);
            }

            //--------------------------------------------------------------------------------------
            ExtractorSource source = null;
            // The source is built from the path, or from the descriptor's fd, start offset and
            // length, and the extractor is then created from it. Any failure while building the
            // source or the extractor is rethrown with STATUS_ERROR_SETTING_EXTRACTOR_SOURCE.
            try {
                if (mInputPath != null) {
                    logI("Input: %s", mInputPath);
                    source = new ExtractorSourceBuilder(mInputPath).build();
                } else if (mAssetFileDescriptor != null) {
                    logI("Input: AssetFileDescriptor");
                    source = new ExtractorSourceBuilder(mAssetFileDescriptor.getFileDescriptor()).setOffset(mAssetFileDescriptor.getStartOffset()).setLength(mAssetFileDescriptor.getLength()).build();
                }
                // Create MediaExtractor
                mExtractor = SampleExtractor.create(source);
            } catch (Exception e) {
                if(mInputPath != null) {
                    throw new Transcoder$MyRuntimeException(this, "Extractor, failed to set data source! (input file: " + mInputPath + ")",
                            Transcoder$TRANSCODER_STATUS.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                } else if(mAssetFileDescriptor != null) {
                    throw new Transcoder$MyRuntimeException(this, "Extractor, failed to set data source! (input mAssetFileDescriptor: " + mAssetFileDescriptor + ")",
                            Transcoder$TRANSCODER_STATUS.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                }
            }

            // Reached when creation returned null without throwing.
            if (mExtractor == null) {
                throw new Transcoder$MyRuntimeException(this, "Cannnot create extractor!", Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_EXTRACTOR);
            }

            //--------------------------------------------------------------------------------------
            try {
                // Creating the muxer opens the output file. A failure is rethrown with
                // STATUS_ERROR_CREATING_MUXER.
                mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                throw new Transcoder$MyRuntimeException(this, "Cannnot create muxer! (output file: " + mOutputPath + ")",
                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_MUXER, e);
            }

            if (mMuxer == null) {
                throw new Transcoder$MyRuntimeException(this, "Cannnot create muxer! (output file: " + mOutputPath + ")",
                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_MUXER);
            }

            //--------------------------------------------------------------------------------------
            videoTrack = -1;
            // -1 means no such track. The muxer start condition and the track-index matching in
            // the extract stage both rely on this value.
            audioTrack = -1;
            muxerVideoTrack = -1;
            muxerAudioTrack = -1;
            outputRotation = 0;

            //--------------------------------------------------------------------------------------
            logI("Extractor, track count " + mExtractor.getTrackCount());

            // Every track whose MIME type starts with video/ or audio/ is selected and gets its
            // decoder, plus an encoder for video. Other tracks are only logged and are never
            // selected, so the extractor does not return their samples.
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                // Get extractor format
                MediaFormat inputFormat = mExtractor.getTrackFormat(i);

                // The MIME prefix decides the branch. For example, "video/mp4v-es" is handled as
                // video and "audio/mpeg" as audio.
                String mime = inputFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {

                    logI("Extractor, Video track " + i + ", format " + inputFormat);

                    // Logs the device's decoders for this type; it is for diagnostics only and
                    // does not affect codec choice.
                    listCodecs(mime, false);

                    // Get input video duration
                    mExtractor.selectTrack(i);
                    // The track's declared duration becomes the denominator for video progress in
                    // getProgress.
                    mVideoDurationUs = inputFormat.getLong(MediaFormat.KEY_DURATION);
                    // Rotation is looked up in order: the "rotation-degrees" key, then the
                    // "rotation" key, then the file's metadata. When "rotation-degrees" is found
                    // it is reset to 0 in the format the decoder is configured with, so the
                    // decoder does not rotate its surface output; the angle is instead written as
                    // the muxer's orientation hint.
                    if (inputFormat.containsKey("rotation-degrees")) {
                        outputRotation = inputFormat.getInteger("rotation-degrees");
                        inputFormat.setInteger("rotation-degrees", 0);
                        logI("Video orientation (by rotation-degrees) " + outputRotation);
                    } else if (inputFormat.containsKey("rotation")) {
                        outputRotation = inputFormat.getInteger("rotation");
                        logI("Video orientation (by rotation) " + outputRotation);
                    } else {
                        // Reads the same input (path, or descriptor with offset and length) a
                        // second time just for the rotation metadata, and releases the retriever
                        // right after.
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        if(mInputPath != null) {
                            metaRetriever.setDataSource(mInputPath);
                        } else if(mAssetFileDescriptor != null) {
                            metaRetriever.setDataSource(mAssetFileDescriptor.getFileDescriptor(), mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getLength());
                        }
                        String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        if (rotation != null) {
                            // The metadata value is a decimal string, for example "90", which
                            // becomes an outputRotation of 90.
                            outputRotation = Integer.parseInt(rotation);
                            logI("Video orientation (by MediaMetadataRetriever) " + outputRotation);
                        }
                        metaRetriever.release();
                    }

                    //------------------------------------------------------------------------------
                    mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
                    logI("Using videoEncoder: " + mVideoEncoder.getName());

                    if (mVideoEncoder == null) {
                        throw new Transcoder$MyRuntimeException(this, "Cannot create videoEncoder!",
                                Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_VIDEO_ENCODER);
                    }

                    int width, height;
                    // Example: with no override and a 1920×1080 input track, the encoder is
                    // configured at 1920×1080.
                    if ((-1 != mOutputWidth) && (-1 != mOutputHeight)) {
                        width = mOutputWidth;
                        height = mOutputHeight;
                    } else {
                        width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    }

                    // The encoder takes input from a surface, so COLOR_FormatSurface is required.
                    // The I-frame interval of 1 asks for a key frame every second, and the frame
                    // rate is fixed at 30.
                    MediaFormat outputFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
                    // videoBitrate returns 800000 for any size, so both 640×480 and 1920×1080 are
                    // encoded at 800 kbps.
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate(width, height));
                    outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) VIDEO_FRAME_RATE);
                    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                    //--------------------------------------------------------------------------------------
                    try {
                        logI("config VideoEncoder with format " + outputFormat);
                        // Configuration must precede createInputSurface, and the surface must
                        // exist before start(), the order MediaCodec requires for surface input.
                        mVideoEncoder.configure(outputFormat, null, null /* crypto */,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        throw new Transcoder$MyRuntimeException(this, "VideoEncoder, failed to configure!",
                                Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_VIDEO_ENCODER, e);
                    }

                    // The encoder's input surface is wrapped in an EGL window and made current on
                    // this thread. Every later draw and swapBuffers happens from this same thread
                    // inside the loop.
                    encodeSurface = new EglSurface(mVideoEncoder.createInputSurface());
                    encodeSurface.makeCurrent();

                    //--------------------------------------------------------------------------------------
                    mVideoDecoder = CLMediaCodec.createDecoderByType(mime, false);

                    // Creation without the extra flag is tried first. A decoder that fails to
                    // configure is dropped here only when the extra decoder is allowed.
                    logI("Using videoDecoder: " + mVideoDecoder.getName());
                    // In surface mode a SurfaceOutput is created and its Surface is handed to the
                    // decoder, so decoded frames arrive as GL textures instead of byte buffers.
                    if (mVideoDecoder != null) {
                        Surface surface = null;
                        if (mRenderToSurface) {
                            outputSurface = new SurfaceOutput();
                            surface = outputSurface.getSurface();
                        } else {
                            outputSurface = null;
                        }

                        try {
                            logI("config VideoDecoder with format " + inputFormat + ", using surface " + (null != surface));
                            // When surface is null the decoder delivers frames in byte buffers,
                            // which the FrameConverter path later reads.
                            mVideoDecoder.configure(inputFormat, surface, null, 0);
                        } catch (Exception e) {
                            // Without the extra decoder the configure failure ends the run with
                            // STATUS_ERROR_CONFIGURING_VIDEO_DECODER. Otherwise the decoder and
                            // surface are dropped so the fallback below can try again.
                            if (!mExtraDecoderAllowed) {
                                throw new Transcoder$MyRuntimeException(this, "VideoDecoder, failed to configure!",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, e);
                            }
                            logI("VideoDecoder, failed to configure!");
                            mVideoDecoder = null;
                            outputSurface = null;
                        }
                    }

                    // The fallback decoder is created with the extra flag. Its own surface support
                    // decides whether to render to a surface, and a configure failure here is
                    // final.
                    if (mVideoDecoder == null && mExtraDecoderAllowed) {
                        mVideoDecoder = CLMediaCodec.createDecoderByType(mime, true);

                        logI("Using Extra videoDecoder: " + mVideoDecoder.getName());
                        // This overwrites the instance setting, so the encode stage follows
                        // whatever the fallback decoder supports.
                        mRenderToSurface = mVideoDecoder.isSurfaceSupported();
                        Surface surface = null;

                        if (mRenderToSurface) {
                            outputSurface = new SurfaceOutput();
                            surface = outputSurface.getSurface();
                        } else {
                            outputSurface = null;
                        }

                        try {
                            logI("config Extra VideoDecoder with format " + inputFormat + ", using surface " + (null != surface));
                            mVideoDecoder.configure(inputFormat, surface, null, 0);
                        } catch (Exception e) {
                            throw new Transcoder$MyRuntimeException(this, "VideoDecoder (extra), failed to configure!",
                                    Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, e);
                        }
                    }

                    // In buffer mode the converter is sized from the decoder's reported output
                    // format (color format, width, height) rather than from the input track's
                    // format.
                    if (mVideoDecoder != null && !mRenderToSurface) {
                        MediaFormat decoderFormat = mVideoDecoder.getOutputFormat();
                        frameConverter = new FrameConverter(
                                decoderFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT),
                                decoderFormat.getInteger(MediaFormat.KEY_WIDTH),
                                decoderFormat.getInteger(MediaFormat.KEY_HEIGHT));
                    }

                    // Reached when no decoder could be created or configured for this video track.
                    if (mVideoDecoder == null) {
                        throw new Transcoder$MyRuntimeException(this, "Cannot create videoDecoder!",
                                Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_VIDEO_DECODER);
                    }

                    // Stored so extractor samples from this track are routed to the video decoder.
                    videoTrack = i;

                } else if (mime.startsWith("audio/")) {

                    // Audio is decoded with the extra flag set and re-encoded to AAC. The encoder
                    // itself waits for the decoder's first output format.
                    logI("Extractor, Audio track " + i + ", format " + inputFormat);

                    // Get audio duration
                    mExtractor.selectTrack(i);
                    // The audio track's declared duration becomes the denominator for audio
                    // progress in getProgress.
                    mAudioDurationUs = inputFormat.getLong(MediaFormat.KEY_DURATION);

                    //--------------------------------------------------------------------------------------
                    mAudioDecoder = CLMediaCodec.createDecoderByType(mime, true);

                    logI("Using audioDecoder: " + mAudioDecoder.getName());
                    // A missing decoder ends the run with STATUS_ERROR_CREATING_AUDIO_DECODER;
                    // configure failures below use their own status.
                    if (mAudioDecoder == null) {
                        throw new Transcoder$MyRuntimeException(this, "Cannot create audioDecoder!",
                                Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_AUDIO_DECODER);
                    }

                    try {
                        logI("config AudioDecoder with format " + inputFormat);
                        // Audio decodes to byte buffers; no surface is involved.
                        mAudioDecoder.configure(inputFormat, null, null, 0);
                    } catch (Exception e) {
                        throw new Transcoder$MyRuntimeException(this, "AudioDecoder, failed to configure!",
                                Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_AUDIO_DECODER, e);
                    }

                    // Stored so extractor samples from this track are routed to the audio decoder.
                    audioTrack = i;
                } else {
                    logW("Extractor, Unknown track %d: %s", i, mime);
                }
            }

            //--------------------------------------------------------------------------------------
            if (mVideoDecoder == null && mAudioDecoder == null) {
                // The input must contain at least one decodable video or audio track; otherwise it
                // is rejected as invalid.
                throw new Transcoder$MyRuntimeException(this, "Not a valid video clip",
                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_INVALID_INPUT);
            }


            //--------------------------------------------------------------------------------------
            if (mVideoDecoder != null) {
                // The started flag tells the finally block to call stop() before release().
                mVideoDecoder.start();
                videoDecoderStarted = true;

                videoDecoderInputBuffers = mVideoDecoder.getInputBuffers();
                // The log shows the buffer count and the capacity of buffer 0 only.
                logV1("videoDecoder InputBuffer size %d, capacity %d",
                        videoDecoderInputBuffers.length,
                        videoDecoderInputBuffers[0] != null ? videoDecoderInputBuffers[0].capacity() : 0);

                videoDecoderOutputBuffers = mVideoDecoder.getOutputBuffers();
                logV1("videoDecoder OutputBuffer size %d, capacity %d",
                        videoDecoderOutputBuffers.length,
                        videoDecoderOutputBuffers[0] != null ? videoDecoderOutputBuffers[0].capacity() : 0);

                videoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();

                // The decoded queue's maximum equals the decoder's output buffer count, since each
                // queued frame keeps one decoder output buffer until the encode stage releases it.
                videoDecodedFrameQueue = new FrameQueue<>("VideoDecodedFrame");
                videoDecodedFrameQueue.setMaxSize(videoDecoderOutputBuffers.length);

                // Dropping of time-reversed frames is enabled only when the decoded queue is not a
                // DecodedFrameQueue and the decoder's name contains "SEC".
                if(videoDecodedFrameQueue instanceof  DecodedFrameQueue) {
                    mDropAbnormalVideoFrame = false;
                } else if (mVideoDecoder.getName().contains("SEC")) {
                    mDropAbnormalVideoFrame = true;
                    logI("videoDecoder, drop abnormal video decoded frame for SEC codec");
                } else {
                    mDropAbnormalVideoFrame = false;
                }

                // The sample queue gets no explicit maximum here; its limit grows only through the
                // stall handling in the extract stage.
                videoSampleQueue = new FrameQueue<>("VideoSample");
            } else {
                // Without a video decoder, the video decode stage is skipped for the whole loop.
                videoDecoderDone = true;
            }

            //--------------------------------------------------------------------------------------
            if (mVideoEncoder != null) {
                // Starting the encoder after its input surface was created keeps the surface-input
                // order; the started flag drives stop() in the finally block.
                mVideoEncoder.start();
                videoEncoderStarted = true;

                videoEncoderInputBuffers = mVideoEncoder.getInputBuffers();
                logV3("videoEncoder InputBuffer size %d, capacity %d",
                        videoEncoderInputBuffers.length,
                        videoEncoderInputBuffers[0] != null ? videoEncoderInputBuffers[0].capacity() : 0);

                videoEncoderOutputBuffers = mVideoEncoder.getOutputBuffers();
                logV3("videoEncoder OutputBuffer size %d, capacity %d",
                        videoEncoderOutputBuffers.length,
                        videoEncoderOutputBuffers[0] != null ? videoEncoderOutputBuffers[0].capacity() : 0);

                videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

                videoEncodedFrameQueue = new FrameQueue<>("VideoEncodedFrame");
                // Sized to the encoder's output buffer count because each queued frame holds one
                // encoder output buffer until the muxer stage releases it.
                videoEncodedFrameQueue.setMaxSize(videoEncoderOutputBuffers.length);
            } else {
                // Without a video encoder, the video encode stage counts as finished from the
                // start.
                videoEncoderDone = true;
            }

            //--------------------------------------------------------------------------------------
            if (mAudioDecoder != null) {
                mAudioDecoder.start();
                audioDecoderStarted = true;

                audioDecoderInputBuffers = mAudioDecoder.getInputBuffers();
                logV2("audioDecoder InputBuffer size %d, capacity %d",
                        audioDecoderInputBuffers.length,
                        audioDecoderInputBuffers[0] != null ? audioDecoderInputBuffers[0].capacity() : 0);

                audioDecoderOutputBuffers = mAudioDecoder.getOutputBuffers();
                logV2("audioDecoder OutputBuffer size %d, capacity %d",
                        audioDecoderOutputBuffers.length,
                        audioDecoderOutputBuffers[0] != null ? audioDecoderOutputBuffers[0].capacity() : 0);

                audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();

                // Audio frames use a DecodedFrameQueue, while video decoded frames use a plain
                // FrameQueue.
                audioDecodedFrameQueue = new DecodedFrameQueue<>("AudioDecodedFrame");
                audioDecodedFrameQueue.setMaxSize(audioDecoderOutputBuffers.length);

                audioSampleQueue = new FrameQueue<>("AudioSample");
            } else {
                // Without an audio decoder, the audio decode stage is skipped, and since
                // audioEncoderDone is already true, audio never blocks the muxer.
                audioDecoderDone = true;
            }

            //--------------------------------------------------------------------------------------
            while(!Thread.interrupted()) {

                // Extract sample from extractor and pass to video decoder / audio decoder
                if (!extractorDone) {

                    // A track index of -1 means the extractor has no more samples, which starts
                    // end-of-stream delivery.
                    int trackIndex = mExtractor.getSampleTrackIndex();
                    long sampleTimeUs = mExtractor.getSampleTime();

                    // For each track with a decoder, end of stream goes straight into the decoder
                    // when its sample queue is empty and an input buffer is free. Otherwise a
                    // marker sample with timeUs -1 is appended to the queue so it follows the
                    // samples still waiting. When neither works, the attempt is retried on the
                    // next pass.
                    if (trackIndex == -1) {
                        boolean sendVideoEOS;
                        boolean sendAudioEOS;

                        // Input VideoDecoder to generate EOS if not done
                        if (mVideoDecoder != null && !videoInputEOSSent) {
                            int inputIndex;
                            // The empty-queue check keeps end of stream from overtaking samples
                            // that are still queued.
                            if (videoSampleQueue.isEmpty()
                                    && (inputIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT)) >= 0) {
                                mVideoDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                logI("Send EOS to VideoDecoder");
                                videoDecodedEOS = true;
                                videoEndWaitCount = 0;
                                sendVideoEOS = true;
                            } else if (videoSampleQueue.canPush()) {
                                // The marker's negative time is how the decode stage tells it
                                // apart from a real sample, and its size is 0.
                                SampleBuffer sample = new SampleBuffer(this, videoDecoderInputBuffers[0]);
                                sample.size = 0;
                                sample.timeUs = -1;
                                videoSampleQueue.push(sample);
                                videoSampleQueue.markEndOfStream();
                                logI("Queue EOS to videoSampleQueue");
                                sendVideoEOS = true;
                            } else {
                                sendVideoEOS = false;
                            }
                        } else {
                            // A track with no decoder, or one already handled, counts as delivered
                            // so the other track can finish the extractor.
                            sendVideoEOS = true;
                        }

                        // Remembered across passes so a delivered end of stream is not sent a
                        // second time while the other track is still waiting.
                        videoInputEOSSent = sendVideoEOS;

                        // Input AudioDecoder to generate EOS if not done
                        if (mAudioDecoder != null && !audioInputEOSSent) {
                            int inputIndex;
                            if (audioSampleQueue.isEmpty()
                                    && (inputIndex = mAudioDecoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT)) >= 0) {
                                mAudioDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                logI("Send EOS to AudioDecoder");
                                sendAudioEOS = true;
                            } else if (audioSampleQueue.canPush()) {
                                SampleBuffer sample = new SampleBuffer(this, audioDecoderInputBuffers[0]);
                                sample.size = 0;
                                sample.timeUs = -1;
                                audioSampleQueue.push(sample);
                                audioSampleQueue.markEndOfStream();
                                logI("Queue EOS to audioSampleQueue");
                                sendAudioEOS = true;
                            } else {
                                sendAudioEOS = false;
                            }
                        } else {
                            sendAudioEOS = true;
                        }

                        audioInputEOSSent = sendAudioEOS;

                        // The extractor is done only when both tracks have had end of stream
                        // delivered or queued; until then this branch repeats on each pass.
                        if (sendVideoEOS && sendAudioEOS) {
                            logI("Extractor, EOS");
                            extractorDone = true;
                        } else {
                            logV("Extractor, wainting for EOS delivery");
                        }
                    } else {
                        // Process video track
                        if (trackIndex == videoTrack) {
                            int inputIndex;
                            // The direct path is used only when nothing is queued, which keeps
                            // samples in order. Otherwise the sample goes into the queue, and the
                            // decode stage forwards it later.
                            if (videoSampleQueue.isEmpty()
                                    && (inputIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT)) >= 0) {
                                int flags = mExtractor.getSampleFlags();
                                boolean syncFrame = hasFlag(flags, MediaExtractor.SAMPLE_FLAG_SYNC);
                                // Computed against the previous sample sent to the decoder before
                                // it is updated. For example, 66,666 after 33,333 gives a
                                // difference of 33,333, while a smaller time gives a negative
                                // difference that is logged at error level.
                                long sampleTimeDiffUs = sampleTimeUs - outputVideoSampleUs;
                                ByteBuffer inputBuffer = videoDecoderInputBuffers[inputIndex];
                                int sampleSize = mExtractor.readSampleData(inputBuffer, 0);

                                // Only a positive size is queued to the decoder and updates the
                                // last sample time.
                                if (sampleSize > 0) {
                                    mVideoDecoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0);
                                    outputVideoSampleUs = sampleTimeUs;
                                }

                                if (sampleTimeDiffUs < 0) {
                                    logE("Video sample " + sampleTimeUs + " to Decoder (Diff " + sampleTimeDiffUs + "), isSync " + syncFrame + ", size " + sampleSize);
                                } else {
                                    logV("Video sample " + sampleTimeUs + " to Decoder (Diff " + sampleTimeDiffUs + "), isSync " + syncFrame + ", size " + sampleSize);
                                }
                                // The extractor advances only after the sample was read into the
                                // decoder or the queue. In the stall branch it does not advance,
                                // so the same sample is tried again on the next pass.
                                mExtractor.advance();

                            } else if (videoSampleQueue.canPush()) {
                                // The sample's bytes, time and extractor flags are stored so the
                                // decode stage can forward them unchanged.
                                SampleBuffer sample = new SampleBuffer(this, videoDecoderInputBuffers[0]);
                                sample.size = mExtractor.readSampleData(sample.buffer, 0);
                                sample.timeUs = sampleTimeUs;
                                sample.flags = mExtractor.getSampleFlags();
                                videoSampleQueue.push(sample);

                                logV("Video sample " + sampleTimeUs + " to Queue, VideoSampleQueue size " + videoSampleQueue.size());
                                mExtractor.advance();

                                videoSampleQueueStallCount = 0;
                            } else {
                                // The sample stays unread in the extractor. Once the stall count
                                // passes SAMPLE_STALL_MAX_COUNT, the queue limit grows by 2 on
                                // every further stall.
                                videoSampleQueueStallCount++;
                                if (videoSampleQueueStallCount > SAMPLE_STALL_MAX_COUNT) {
                                    // Example: a limit of 8 becomes 10, and it keeps growing by 2
                                    // on each stall until a push succeeds.
                                    int queueSize = videoSampleQueue.getMaxSize() + 2;
                                    videoSampleQueue.setMaxSize(queueSize);
                                    logE("Update videoSampleQueue MaxSize as " + queueSize);
                                }
                            }
                        } else if (trackIndex == audioTrack) { // Process audio track
                            // Input to audiodecoder
                            int inputIndex;
                            // Same routing as video: direct to the decoder only when the audio
                            // sample queue is empty, otherwise into the queue.
                            if (audioSampleQueue.isEmpty()
                                    && (inputIndex = mAudioDecoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT)) >= 0) {
                                int flags = mExtractor.getSampleFlags();
                                boolean syncFrame = hasFlag(flags, MediaExtractor.SAMPLE_FLAG_SYNC);
                                // The difference is measured against the last audio sample sent to
                                // the decoder; a negative value is only logged here.
                                long sampleTimeDiffUs = sampleTimeUs - outputAudioSampleUs;
                                ByteBuffer inputBuffer = audioDecoderInputBuffers[inputIndex];
                                int sampleSize = mExtractor.readSampleData(inputBuffer, 0);

                                if (sampleSize > 0) {
                                    mAudioDecoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0);
                                    outputAudioSampleUs = sampleTimeUs;
                                }

                                if (sampleTimeDiffUs < 0) {
                                    logE("Audio sample " + sampleTimeUs + " to Decoder (Diff " + sampleTimeDiffUs + "), isSync " + syncFrame + ", size " + sampleSize);
                                } else {
                                    logV("Audio sample " + sampleTimeUs + " to Decoder (Diff " + sampleTimeDiffUs + "), isSync " + syncFrame + ", size " + sampleSize);
                                }
                                // The extractor advances only once this sample has been handed to
                                // the decoder.
                                mExtractor.advance();

                            } else if (audioSampleQueue.canPush()) {
                                // The bytes, time and flags are kept for the audio decode stage,
                                // which copies them into a real input buffer later.
                                SampleBuffer sample = new SampleBuffer(this, audioDecoderInputBuffers[0]);
                                sample.size = mExtractor.readSampleData(sample.buffer, 0);
                                sample.timeUs = sampleTimeUs;
                                sample.flags = mExtractor.getSampleFlags();
                                audioSampleQueue.push(sample);
                                logV("Audio sample " + sampleTimeUs + " to Queue, AudioSampleQueue size " + audioSampleQueue.size());
                                mExtractor.advance();
                                audioSampleQueueStallCount = 0;
                            } else {
                                // Same stall handling as video: the sample is retried, and the
                                // queue limit grows by 2 per stall once the count exceeds
                                // SAMPLE_STALL_MAX_COUNT.
                                audioSampleQueueStallCount++;
                                if (audioSampleQueueStallCount > SAMPLE_STALL_MAX_COUNT) {
                                    int queueSize = audioSampleQueue.getMaxSize() + 2;
                                    audioSampleQueue.setMaxSize(queueSize);
                                    logE("Update audioSampleQueue MaxSize as " + queueSize);
                                }
                            }
                        } else {
                            // Samples from any other track index are skipped by advancing, so the
                            // extractor cannot get stuck on them.
                            logW("Extractor, Unknown track " + trackIndex + ", sample time" + sampleTimeUs);
                            mExtractor.advance();
                        }
                    }
                }

                // Process video decode
                if (!videoDecoderDone) {
                    // Input to video decoder
                    while (videoSampleQueue.canPoll()) {
                        // The queue is drained into the decoder while input buffers are available;
                        // the first negative index stops draining, and the remaining samples wait
                        // for the next pass.
                        int inputIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT);
                        if (inputIndex < 0) {
                            logW("VideoDecoder, dequeueInputBuffer invalid index " + inputIndex);
                            break;
                        } else {
                            SampleBuffer sample = (SampleBuffer) videoSampleQueue.poll();
                            // A non-negative time marks a real sample. The -1 marker queued by the
                            // extract stage carries end of stream instead.
                            if (sample.timeUs >= 0) {
                                boolean syncFrame = hasFlag(sample.flags, MediaExtractor.SAMPLE_FLAG_SYNC);
                                long sampleTimeDiffUs = sample.timeUs - outputVideoSampleUs;

                                if (sampleTimeDiffUs < 0) {
                                    logE("Video sample " + sample.timeUs + " from Queue to Decoder (Diff " +
                                            sampleTimeDiffUs + "), isSync " + syncFrame);
                                } else {
                                    logV("Video sample " + sample.timeUs + " from Queue to Decoder (Diff " +
                                            sampleTimeDiffUs + "), isSync " + syncFrame);
                                }

                                // The stored bytes are copied into the dequeued input buffer, and
                                // the decoder is given the sample's recorded size and time.
                                copyBuffer(videoDecoderInputBuffers[inputIndex], sample.buffer);
                                mVideoDecoder.queueInputBuffer(inputIndex, 0, sample.size, sample.timeUs, 0);
                                outputVideoSampleUs = sample.timeUs;

                            } else {
                                logI("Video sample EOS");
                                // The queued end-of-stream marker reaches the decoder here and
                                // starts the wait counter, just as the direct path does.
                                mVideoDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                videoEndWaitCount = 0;
                                videoDecodedEOS = true;
                            }
                        }
                    }

                    // Output from video decoder
                    int outputIndex;

                    // Only one output buffer is taken from the video decoder per pass.
                    outputIndex = mVideoDecoder.dequeueOutputBuffer(videoDecoderOutputBufferInfo, TIMEOUT_MS_DEQUEUE_OUTPUT);
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            // The buffer array is refetched, and the decoded queue's maximum is
                            // kept equal to the new output buffer count.
                            videoDecoderOutputBuffers = mVideoDecoder.getOutputBuffers();
                            logV1("videoDecoder OutputBuffer size changed %d, capacity %d",
                                    videoDecoderOutputBuffers.length,
                                    videoDecoderOutputBuffers[0] != null ? videoDecoderOutputBuffers[0].capacity() : 0);

                            videoDecodedFrameQueue.setMaxSize(videoDecoderOutputBuffers.length);
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            // Only logged: in surface mode the decoder's format does not affect
                            // drawing, and the FrameConverter was already sized at setup.
                            logV1("VideoDecoder, New output format " + mVideoDecoder.getOutputFormat());
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            logW("videoDecoder, dequeueOutputBuffer timed out!");
                            // After end of stream the timeouts are counted. On the 21st
                            // consecutive one, a synthetic frame with buffer index -1, size 0 and
                            // the end-of-stream flag is queued so the encode stage signals end of
                            // input, and the decoder is marked done.
                            if(videoDecodedEOS) {
                                videoEndWaitCount++;
                                if(videoEndWaitCount > VIDEO_EOS_MAX_WAIT_COUNT) {
                                    logI("VideoDecoder EOS by waiting count");

                                    DecodedFrame frame = new DecodedFrame(-1,
                                            videoDecoderOutputBufferInfo, mFrameRate);
                                    frame.presentationTimeUs = 0;
                                    frame.size = 0;
                                    frame.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    videoDecodedFrameQueue.push(frame);
                                    videoDecodedFrameQueue.markEndOfStream();
                                    videoDecoderDone = true;
                                }
                            }
                            break;
                        }
                        default: {
                            // Any real output shows the decoder is still draining, so the
                            // end-of-stream wait starts counting from zero again.
                            if (videoDecodedEOS) {
                                videoEndWaitCount = 0;
                            }

                            if (videoDecodedFrameQueue.canPush()) {
                                outputPresentationTimeUs = videoDecoderOutputBufferInfo.presentationTimeUs;
                                // Compared with the previous decoder output, for example 100,000
                                // after 133,333 gives -33,333. A negative difference is logged at
                                // error level and may lead to the frame being dropped below.
                                long sampleTimeDiffUs = outputPresentationTimeUs - outputVideoDecodedUs;

                                boolean syncFrame = hasFlag(videoDecoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_SYNC_FRAME);
                                boolean endOfStream = hasFlag(videoDecoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                int size = videoDecoderOutputBufferInfo.size;

                                if (sampleTimeDiffUs < 0) {
                                    logE("Video frame " + outputPresentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs +
                                            ")" +
                                            ", syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                } else {
                                    logV1("Video frame " + outputPresentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs +
                                            ")" +
                                            ", syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                }

                                // A time-reversed frame is dropped only when dropping is enabled.
                                // A dropped end-of-stream frame is still queued, with size 0 and
                                // time 0, so end of stream reaches the encoder.
                                if (sampleTimeDiffUs < 0 && mDropAbnormalVideoFrame) {
                                    if (!endOfStream) {
                                        logE("VideoDecoder, discard frame " + outputPresentationTimeUs);
                                        mVideoDecoder.releaseOutputBuffer(outputIndex, false);
                                    } else {
                                        logE("VideoDecoder, discard frame " + outputPresentationTimeUs + " but send EOS");
                                        DecodedFrame frame = new DecodedFrame(outputIndex,
                                                videoDecoderOutputBufferInfo, mFrameRate);
                                        frame.presentationTimeUs = 0;
                                        frame.size = 0;
                                        videoDecodedFrameQueue.push(frame);
                                    }
                                } else {
                                    DecodedFrame frame = new DecodedFrame(outputIndex,
                                            videoDecoderOutputBufferInfo, mFrameRate);
                                    videoDecodedFrameQueue.push(frame);
                                }

                                // Marks the queue's end so no frames are expected after this one,
                                // and stops the decode stage.
                                if (endOfStream) {
                                    logI("VideoDecoder EOS");
                                    videoDecodedFrameQueue.markEndOfStream();
                                    videoDecoderDone = true;
                                }

                                // Updated for dropped frames too, so each difference compares with
                                // the decoder output just before it.
                                outputVideoDecodedUs = outputPresentationTimeUs;
                            }

                            break;
                        }
                    }
                }

                // Process Audio Decode

                if (!audioDecoderDone) {
                    // Same draining as video: queued samples go to the audio decoder until no
                    // input buffer is free.
                    while (audioSampleQueue.canPoll()) {
                        int inputIndex = mAudioDecoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT);
                        if (inputIndex < 0) {
                            logW("AudioDecoder, dequeueInputBuffer invalid index " + inputIndex);
                            break;
                        } else {
                            SampleBuffer sample = (SampleBuffer) audioSampleQueue.poll();
                            // A non-negative time marks a real sample; the -1 marker carries end
                            // of stream.
                            if (sample.timeUs >= 0) {
                                boolean syncFrame = hasFlag(sample.flags, MediaExtractor.SAMPLE_FLAG_SYNC);
                                long sampleTimeDiffUs = sample.timeUs - outputAudioSampleUs;

                                if (sampleTimeDiffUs < 0) {
                                    logE("Audio sample " + sample.timeUs + " from Queue to Decoder (Diff " +
                                            sampleTimeDiffUs + "), isSync " + syncFrame);
                                } else {
                                    logV("Audio sample " + sample.timeUs + " from Queue to Decoder (Diff " +
                                            sampleTimeDiffUs + "), isSync " + syncFrame);
                                }

                                // The stored bytes are copied into the decoder's input buffer and
                                // queued with the sample's recorded size and time.
                                copyBuffer(audioDecoderInputBuffers[inputIndex], sample.buffer);
                                mAudioDecoder.queueInputBuffer(inputIndex, 0, sample.size, sample.timeUs, 0);
                                outputAudioSampleUs = sample.timeUs;

                            } else {
                                // Audio uses no wait counter; the decode stage waits for the
                                // decoder's own end-of-stream output.
                                logI("Audio sample EOS");
                                mAudioDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                    }

                    // Output from audio decoder
                    int outputIndex;

                    // Only one output buffer is taken from the audio decoder per pass.
                    outputIndex = mAudioDecoder.dequeueOutputBuffer(audioDecoderOutputBufferInfo, TIMEOUT_MS_DEQUEUE_OUTPUT);
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {

                            // The buffer array is refetched, and the decoded queue's maximum
                            // follows the new output buffer count.
                            audioDecoderOutputBuffers = mAudioDecoder.getOutputBuffers();
                            logV2("AudioDecoder, OutputBuffer size changed %d, capacity %d",
                                    audioDecoderOutputBuffers.length,
                                    audioDecoderOutputBuffers[0] != null ? audioDecoderOutputBuffers[0].capacity() : 0);

                            audioDecodedFrameQueue.setMaxSize(audioDecoderOutputBuffers.length);
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            logI("AudioDecoder, New output format " + mAudioDecoder.getOutputFormat());
                            // The audio encoder is built from the first format change only; a
                            // second format change ends the run with
                            // STATUS_ERROR_FORMAT_CHANGED_AUDIO_DECODER.
                            if (audioFormatChanged) {
                                throw new Transcoder$MyRuntimeException(this, "AudioDecoder, format changed twice",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_FORMAT_CHANGED_AUDIO_DECODER);
                            }

                            ////////////////////////////////////////////////////////////////////////////////////////////////////
                            MediaFormat audioFormatDecoder = mAudioDecoder.getOutputFormat();
                            // The encoder must match the decoder's real output, which can differ
                            // from the container's declared values.
                            mAudioSampleRate = audioFormatDecoder.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            mAudioChannelCount = audioFormatDecoder.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                            // Create audioEncoder
                            mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
                            logI("Using audioEncoder: " + mAudioEncoder.getName());

                            if (mAudioEncoder == null) {
                                throw new Transcoder$MyRuntimeException(this, "Can't create audioEncoder!",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CREATING_AUDIO_ENCODER);
                            }

                            MediaFormat audioFormatEncoder = MediaFormat.createAudioFormat(AUDIO_MIME,
                                    mAudioSampleRate, mAudioChannelCount);

                            // For example, 44,100 Hz gives 128,000 bps and 22,050 Hz gives 64,000
                            // bps.
                            int audioBitrate = audioBitrate(mAudioSampleRate, mAudioChannelCount);

                            audioFormatEncoder.setInteger(MediaFormat.KEY_AAC_PROFILE,
                                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                            audioFormatEncoder.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                            // Each decoded frame is copied whole into a single encoder input
                            // buffer, so the encoder's input size is set to the decoder's output
                            // buffer capacity.
                            audioFormatEncoder.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                                    audioDecoderOutputBuffers[0] != null ? audioDecoderOutputBuffers[0].capacity() : 0);

                            // Configure audioencoder.
                            try {
                                logI("config AudioEncoder with format " + audioFormatEncoder);
                                mAudioEncoder.configure(audioFormatEncoder, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            } catch (Exception e) {
                                throw new Transcoder$MyRuntimeException(this, "AudioEncoder, failed to configure!",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_AUDIO_ENCODER, e);
                            }

                            // Start AudioEncoder
                            mAudioEncoder.start();
                            // This flag blocks a second encoder setup and tells the finally block
                            // that the audio encoder was started.
                            audioFormatChanged = true;

                            // Init input / output buffers
                            audioEncoderInputBuffers = mAudioEncoder.getInputBuffers();
                            logV4("audioEncoder InputBuffer size %d, capacity %d",
                                    audioEncoderInputBuffers.length,
                                    audioEncoderInputBuffers[0] != null ? audioEncoderInputBuffers[0].capacity() : 0);

                            audioEncoderOutputBuffers = mAudioEncoder.getOutputBuffers();
                            logV4("audioEncoder OutputBuffer size %d, capacity %d",
                                    audioEncoderOutputBuffers.length,
                                    audioEncoderOutputBuffers[0] != null ? audioEncoderOutputBuffers[0].capacity() : 0);

                            audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

                            audioEncodedFrameQueue = new FrameQueue<>("AudioEncodedFrame");
                            audioEncodedFrameQueue.setMaxSize(audioEncoderOutputBuffers.length);
                            // Enables the audio encode stage. Decoded audio frames queued before
                            // this point are drained on the following passes.
                            audioEncoderDone = false;
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            logW("AudioDecoder, dequeueOutputBuffer timed out!");
                            break;
                        }
                        default: {
                            // When the decoded queue is full, nothing is queued on this pass.
                            if (audioDecodedFrameQueue.canPush()) {
                                long presentationTimeUs = audioDecoderOutputBufferInfo.presentationTimeUs;
                                long sampleTimeDiffUs = presentationTimeUs - outputAudioDecodedUs;

                                boolean syncFrame = hasFlag(audioDecoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_SYNC_FRAME);
                                boolean endOfStream = hasFlag(audioDecoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                int size = audioDecoderOutputBufferInfo.size;

                                if (sampleTimeDiffUs < 0) {
                                    logE("Audio frame " + presentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs + ")" +
                                            ", syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                } else {
                                    logV2("Audio frame " + presentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs + ")" +
                                            ", syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                }

                                // Each frame records the decoder output buffer index and info,
                                // plus the current sample rate, bit depth and channel count.
                                AudioFrame frame = new AudioFrame(outputIndex,
                                        audioDecoderOutputBufferInfo,
                                        mAudioSampleRate, mAudioBitDepth, mAudioChannelCount);
                                audioDecodedFrameQueue.push(frame);

                                if (endOfStream) {
                                    logI("AudioDecoder, EOS");
                                    audioDecoderDone = true;
                                    audioDecodedFrameQueue.markEndOfStream();
                                }

                                // Updated with each frame queued here, so the next difference
                                // compares against this time.
                                outputAudioDecodedUs = presentationTimeUs;
                            }
                            break;
                        }
                    }
                }

                // Process Video Encode
                if (!videoEncoderDone) {
                    // Input to video encoder
                    if (videoDecodedFrameQueue.canPoll()) {
                        // At most one video frame moves to the encoder per pass, while the audio
                        // path drains its queue in a loop.
                        DecodedFrame frame = (DecodedFrame) videoDecodedFrameQueue.poll();
                        logV3("Video frame (to Encoder) " + frame.frameTimeUs);

                        // Surface rendering happens only for non-empty frames. Releasing with
                        // render set to true sends the image to SurfaceOutput, and only then can
                        // awaitNewImage receive it and drawImage paint it into the current EGL
                        // surface, so this order must be kept.
                        boolean render = mRenderToSurface && frame.size != 0;
                        if (!mRenderToSurface && frame.size != 0) {
                            // In buffer mode the bytes are converted from the decoder output
                            // buffer before the buffer is released back to the decoder.
                            frameConverter.convert(videoDecoderOutputBuffers[frame.bufferIndex]);
                        }
                        // The synthetic end-of-stream frame has index -1 and owns no decoder
                        // buffer, so nothing is released for it.
                        if (frame.bufferIndex >= 0) {
                            mVideoDecoder.releaseOutputBuffer(frame.bufferIndex, render);
                        }
                        if (render) {
                            outputSurface.awaitNewImage();
                            outputSurface.drawImage();
                        }

                        // Presentation time of the encoder surface is in nanoseconds
                        encodeSurface.setPresentationTime(frame.frameTimeUs * 1000L);
                        // Submits the drawn surface to the encoder with the time set just above.
                        // This runs for every polled frame, empty ones included.
                        encodeSurface.swapBuffers();

                        // The encoder has no input buffer to flag, so end of input is signalled on
                        // the codec; its output later carries the end-of-stream flag.
                        if(hasFlag(frame.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                            mVideoEncoder.signalEndOfInputStream();
                        }
                    }

                    // Output from video encoder
                    int outputIndex;
                    // Only one output buffer is taken from the video encoder per pass.
                    outputIndex = mVideoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, TIMEOUT_MS_DEQUEUE_OUTPUT);
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            // The buffer array is refetched, and the encoded queue's maximum
                            // follows the new output buffer count.
                            videoEncoderOutputBuffers = mVideoEncoder.getOutputBuffers();
                            logV3("videoEncoder OutputBuffer size changed %d, capacity %d",
                                    videoEncoderOutputBuffers.length,
                                    videoEncoderOutputBuffers[0] != null ? videoEncoderOutputBuffers[0].capacity() : 0);

                            videoEncodedFrameQueue.setMaxSize(videoEncoderOutputBuffers.length);
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            logI("VideoEncoder, New output format " + mVideoEncoder.getOutputFormat());
                            // The track is added once. The orientation hint is set here because
                            // MediaMuxer accepts it only before start(), and the muxer cannot
                            // start until this track exists.
                            if (muxerVideoTrack != -1) {
                                throw new Transcoder$MyRuntimeException(this, "VideoEncoder, format changed twice",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_FORMAT_CHANGED_VIDEO_ENCODER);
                            }

                            MediaFormat encoderFormat = mVideoEncoder.getOutputFormat();
                            try {
                                // The encoder's output format, which carries the codec-specific
                                // data, defines the muxer track.
                                muxerVideoTrack = mMuxer.addTrack(encoderFormat);
                                mMuxer.setOrientationHint(outputRotation);
                            } catch (Exception e) {
                                throw new Transcoder$MyRuntimeException(this, "Muxer, failed to add video track!",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_MUXER, e);
                            }

                            logI("Muxer, Video track " + muxerVideoTrack + ", format " +
                                    encoderFormat);
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            // A timeout here just means no encoded video was ready on this pass.
                            logW("videoEncoder, dequeueOutputBuffer timed out!");
                            break;
                        }
                        default: {
                            // When the encoded queue is full, nothing is queued on this pass.
                            if (videoEncodedFrameQueue.canPush()) {
                                outputPresentationTimeUs = videoEncoderOutputBufferInfo.presentationTimeUs;
                                long sampleTimeDiffUs = outputPresentationTimeUs - outputVideoEncodedUs;

                                boolean syncFrame = hasFlag(videoEncoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_SYNC_FRAME);
                                boolean endOfStream = hasFlag(videoEncoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                int size = videoEncoderOutputBufferInfo.size;

                                if (sampleTimeDiffUs < 0) {
                                    logE("Video encoded frame " + outputPresentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs + "), syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                } else {
                                    logV3("Video encoded frame " + outputPresentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs + "), syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                }

                                // A frame earlier than the previous encoder output is released at
                                // once and never muxed; the last encoded time is still updated
                                // below.
                                if (sampleTimeDiffUs >= 0) {
                                    DecodedFrame frame = new DecodedFrame(outputIndex,
                                            videoEncoderOutputBufferInfo);
                                    videoEncodedFrameQueue.push(frame);
                                } else {
                                    logE("VideoEncoder, discard frame " + outputPresentationTimeUs);
                                    mVideoEncoder.releaseOutputBuffer(outputIndex, false);
                                }

                                // The encoder's final output ends the video encode stage and
                                // closes the encoded queue for the muxer.
                                if (endOfStream) {
                                    logI("VideoEncoder, EOS");
                                    videoEncoderDone = true;
                                    videoEncodedFrameQueue.markEndOfStream();
                                }

                                outputVideoEncodedUs = outputPresentationTimeUs;
                            }
                            break;
                        }
                    }
                }

                // Process Audio Encode
                if (!audioEncoderDone) {

                    // Input to audio encoder
                    while (audioDecodedFrameQueue.canPoll()) {
                        // Decoded audio frames are drained into the encoder while it has free
                        // input buffers; a negative index leaves the rest for the next pass.
                        int inputIndex = mAudioEncoder.dequeueInputBuffer(TIMEOUT_MS_DEQUEUE_INPUT);
                        if (inputIndex < 0) {
                            logW("AudioEncoder, dequeueInputBuffer invalid index " + inputIndex);
                            break;
                        } else {
                            AudioFrame frame = (AudioFrame) audioDecodedFrameQueue.poll();
                            logV4("Audio frame (to Encoder) " + frame.frameTimeUs + ", offset " + frame.offset + ", size " + frame.size);

                            // The decoder's output window is set to the frame's bytes, so put()
                            // copies exactly frame.size bytes. For example, offset 0 and size 4096
                            // set the limit to 4096. The frame's time and flags go with them, so
                            // end of stream propagates.
                            audioEncoderInputBuffers[inputIndex].clear();
                            audioDecoderOutputBuffers[frame.bufferIndex].position(frame.offset);
                            audioDecoderOutputBuffers[frame.bufferIndex].limit(frame.offset + frame.size);
                            audioEncoderInputBuffers[inputIndex].put(audioDecoderOutputBuffers[frame.bufferIndex]);
                            mAudioEncoder.queueInputBuffer(inputIndex, 0, frame.size, frame.frameTimeUs, frame.flags);
                            // The decoder buffer is released only after its bytes were copied,
                            // since the frame pointed into it until then.
                            mAudioDecoder.releaseOutputBuffer(frame.bufferIndex, true);
                        }
                    }

                    // Output from audio encoder
                    int outputIndex;
                    // Only one output buffer is taken from the audio encoder per pass.
                    outputIndex = mAudioEncoder.dequeueOutputBuffer(audioEncoderOutputBufferInfo, TIMEOUT_MS_DEQUEUE_OUTPUT);
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            // The buffer array is refetched, and the encoded queue's maximum
                            // follows the new output buffer count.
                            audioEncoderOutputBuffers = mAudioEncoder.getOutputBuffers();
                            logV4("audioEncoder OutputBuffer size changed %d, capacity %d",
                                    audioEncoderOutputBuffers.length,
                                    audioEncoderOutputBuffers[0] != null ? audioEncoderOutputBuffers[0].capacity() : 0);

                            audioEncodedFrameQueue.setMaxSize(audioEncoderOutputBuffers.length);
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            logI("AudioEncoder, New output format " + mAudioEncoder.getOutputFormat());
                            // The audio track is added once; a second format change ends the run
                            // with STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER.
                            if (muxerAudioTrack != -1) {
                                throw new Transcoder$MyRuntimeException(this, "AudioEncoder, format changed twice",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER);
                            }

                            MediaFormat encoderFormat = mAudioEncoder.getOutputFormat();
                            try {
                                // The encoder's output format, including its codec-specific data,
                                // defines the muxer's audio track.
                                muxerAudioTrack = mMuxer.addTrack(encoderFormat);
                            } catch (Exception e) {
                                throw new Transcoder$MyRuntimeException(this, "Muxer, failed to add audio track!",
                                        Transcoder$TRANSCODER_STATUS.STATUS_ERROR_CONFIGURING_MUXER, e);
                            }

                            logI("Muxer, Audio track " + muxerAudioTrack + ", format " +
                                    encoderFormat);
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            logW("AudioEncoder, dequeueOutputBuffer timed out!");
                            break;
                        }
                        default: {
                            // When the encoded queue is full, nothing is queued on this pass.
                            if (audioEncodedFrameQueue.canPush()) {
                                long presentationTimeUs = audioEncoderOutputBufferInfo.presentationTimeUs;
                                long sampleTimeDiffUs = presentationTimeUs - outputAudioEncodedUs;

                                boolean syncFrame = hasFlag(audioEncoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_SYNC_FRAME);
                                boolean endOfStream = hasFlag(audioEncoderOutputBufferInfo.flags,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                int size = audioEncoderOutputBufferInfo.size;

                                if (sampleTimeDiffUs < 0) {
                                    logE("Audio encoded frame " + presentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs + ")" +
                                            ", syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                } else {
                                    logV4("Audio encoded frame " + presentationTimeUs +
                                            " (Diff " + sampleTimeDiffUs + ")" +
                                            ", syncFrame " + syncFrame +
                                            ", EOS " + endOfStream +
                                            ", size " + size);
                                }


                                // Time-reversed output is released without being muxed; the last
                                // encoded time is still updated below.
                                if (sampleTimeDiffUs >= 0) {
                                    AudioFrame frame = new AudioFrame(outputIndex,
                                            audioEncoderOutputBufferInfo);
                                    audioEncodedFrameQueue.push(frame);
                                } else {
                                    logE("AudioEncoder, discard frame " + presentationTimeUs);
                                    mAudioEncoder.releaseOutputBuffer(outputIndex, false);
                                }

                                // The encoder's final output ends the audio encode stage and
                                // closes its queue for the muxer.
                                if (endOfStream) {
                                    logI("AudioEncoder, EOS");
                                    audioEncoderDone = true;
                                    audioEncodedFrameQueue.markEndOfStream();
                                }

                                outputAudioEncodedUs = presentationTimeUs;
                            }
                            break;
                        }
                    }
                }


                // Process muxer
                if (!muxerDone) {
                    // MediaMuxer needs every track added before start(). The muxer starts only
                    // once each track present in the input has a muxer track; for example, a
                    // video-only file starts as soon as the video encoder reports its format.
                    if (!muxerStarted) {
                        // Start Muxer
                        if (((audioTrack == -1) || (audioTrack != -1 && muxerAudioTrack != -1)) &&
                                ((videoTrack == -1) || (videoTrack != -1 && muxerVideoTrack != -1))) {
                            logM("Muxer, start");
                            mMuxer.start();
                            muxerStarted = true;
                        }
                    }

                    // Write out frame to muxer
                    if (muxerStarted) {
                        // At most one audio frame and one video frame are written per pass.
                        boolean frameWroteToMuxer = false;

                        // Write out Audio frame
                        if (null != audioEncodedFrameQueue && audioEncodedFrameQueue.canPoll()) {
                            EncodedFrame frame = (EncodedFrame) audioEncodedFrameQueue.poll();
                            if (null != frame) {
                                ByteBuffer buffer = audioEncoderOutputBuffers[frame.bufferIndex];
                                if (null != buffer) {
                                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                    bufferInfo.set(frame.offset, frame.size, frame.presentationTimeUs, frame.flags);

                                    // Codec config buffers are skipped by setting the size to
                                    // zero, since that data already reached the muxer through the
                                    // format passed to addTrack.
                                    if (hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                                        logW("Muxer, ignoring BUFFER_FLAG_CODEC_CONFIG from AudioEncodedFrame " + frame.presentationTimeUs);
                                        bufferInfo.size = 0;
                                    }

                                    if (bufferInfo.size != 0) { /* always skip no data frame */
                                        // The buffer window is limited to the frame's bytes before
                                        // writing, for example offset 0 and size 512 give a limit
                                        // of 512.
                                        buffer.position(bufferInfo.offset);
                                        buffer.limit(bufferInfo.offset + bufferInfo.size);

                                        mMuxer.writeSampleData(muxerAudioTrack, buffer, bufferInfo);

                                        logM("Muxer, write " + bufferInfo.size + " bytes of audio data, for time " + bufferInfo.presentationTimeUs);
                                        // Drives audio progress in getProgress.
                                        mAudioPresentationUs = bufferInfo.presentationTimeUs;
                                        frameWroteToMuxer = true;
                                    }

                                } else {
                                    logW("Muxer, audioEncoderOutputBuffer[" + frame.bufferIndex + "] was null");
                                }

                                // The encoder buffer is released whether or not anything was
                                // written, returning it to the encoder.
                                mAudioEncoder.releaseOutputBuffer(frame.bufferIndex, false);
                            }
                        }

                        // Write out Video frame
                        if (null != videoEncodedFrameQueue && videoEncodedFrameQueue.canPoll()) {
                            EncodedFrame frame = (EncodedFrame) videoEncodedFrameQueue.poll();
                            if (null != frame) {
                                ByteBuffer buffer = videoEncoderOutputBuffers[frame.bufferIndex];
                                if (null != buffer) {
                                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                    bufferInfo.set(frame.offset, frame.size, frame.presentationTimeUs, frame.flags);

                                    if (hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                                        logW("Muxer, ignoring BUFFER_FLAG_CODEC_CONFIG from VideoEncodedFrame " + frame.presentationTimeUs);
                                        bufferInfo.size = 0;
                                    }

                                    // Empty frames, including skipped config buffers, are not
                                    // written to the muxer.
                                    if (bufferInfo.size != 0) {
                                        buffer.position(bufferInfo.offset);
                                        buffer.limit(bufferInfo.offset + bufferInfo.size);

                                        mMuxer.writeSampleData(muxerVideoTrack, buffer, bufferInfo);

                                        logM("Muxer, write " + bufferInfo.size + " bytes of video data, for time " + bufferInfo.presentationTimeUs);
                                        // Drives video progress in getProgress.
                                        mVideoPresentationUs = bufferInfo.presentationTimeUs;
                                    }
                                    frameWroteToMuxer = true;
                                } else {
                                    logW("Muxer, videoEncoderOutputBuffer[" + frame.bufferIndex + "] was null");
                                }

                                // The encoder buffer is released after the write attempt so the
                                // encoder can reuse it.
                                mVideoEncoder.releaseOutputBuffer(frame.bufferIndex, false);
                            }
                        }

                        // The percentage is truncated: 0.456 reports 45.
                        if (frameWroteToMuxer) {
                            // Update Progress
                            if (mProgressListener != null) {
                                mProgressListener.onProgress((int) (getProgress() * 100));
                            }
                        }
                    }

                    // Check Muxer done
                    if (videoEncoderDone &&
                            (null == videoEncodedFrameQueue || videoEncodedFrameQueue.isEmpty()) &&
                            audioEncoderDone &&
                            (null == audioEncodedFrameQueue || audioEncodedFrameQueue.isEmpty())) {
                        // Muxing ends once both encoders are finished and their encoded queues are
                        // empty, or were never created.
                        logI("Muxer EOS");
                        muxerDone = true;
                    }

                }

                // On success the presentation times are set to the durations, so getProgress
                // reports 1.0 for every known track, and the loop exits.
                if (muxerDone && audioEncoderDone && videoEncoderDone) {
                    logI("Overall EOS");
                    mVideoPresentationUs = mVideoDurationUs;
                    mAudioPresentationUs = mAudioDurationUs;

                    mStatus = Transcoder$TRANSCODER_STATUS.STATUS_SUCCESS;
                    mStatusMessage = "Transcoded successfully.";
                    break;
                }
            }
        } catch (Exception e) {
            // Errors carrying their own status keep it; any other runtime exception becomes
            // STATUS_ERROR_RUNTIME_EXCEPTION, and checked exceptions become STATUS_ERROR_UNKNOWN.
            e.printStackTrace();
            if (e instanceof Transcoder$MyRuntimeException) {
                Transcoder$MyRuntimeException exception = (Transcoder$MyRuntimeException) e;
                mStatus = exception.getStatus();
            } else if (e instanceof RuntimeException) {
                Log.e("test", "run: ", e);
                mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_RUNTIME_EXCEPTION;
            } else {
                mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_UNKNOWN;
            }

            // The exception's message becomes the status message. Zeroed presentation times make
            // getProgress report 0 after a failure.
            mStatusMessage = e.getMessage();
            mVideoPresentationUs = 0;
            mAudioPresentationUs = 0;
        } finally {
            // mFinished becomes true before the resources below are released, so a caller polling
            // isFinished can see true while cleanup is still running.
            mFinished = true;
            mElapsedMs = System.currentTimeMillis() - startTimeMs;
            if (Transcoder$TRANSCODER_STATUS.STATUS_SUCCESS == mStatus) {
                mStatusMessage = mStatusMessage + " Spent " + mElapsedMs + " ms.";
                logI(mStatusMessage);
            }

            //--------------------------------------------------------------------------------------
            if (encodeSurface != null) {
                // Release order is surfaces, extractor, decoders, encoders, then muxer. A failure
                // in any step except the muxer replaces the status, even a success.
                encodeSurface.release();
            }

            //--------------------------------------------------------------------------------------
            if (outputSurface != null) {
                outputSurface.release();
            }

            //--------------------------------------------------------------------------------------
            if (mExtractor != null) {
                try {
                    mExtractor.release();
                } catch (Exception e) {
                    logE("Extractor, failed to stop/release Extractor");
                    mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_RELEASING_EXTRACTOR;
                    mStatusMessage = "Extractor, failed to stop/release Extractor";
                }
                mExtractor = null;
            }

            //--------------------------------------------------------------------------------------
            if (mVideoDecoder != null) {
                try {
                    if (videoDecoderStarted) {
                        // stop() is called only on a started codec, so a codec that failed before
                        // start is just released.
                        mVideoDecoder.stop();
                    }
                    mVideoDecoder.release();
                } catch (Exception e) {
                    logE("VideoDecoder, failed to stop/release VideoDeocder");
                    mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_RELEASING_VIDEO_DECODER;
                    mStatusMessage = "VideoDecoder, failed to stop/release VideoDeocder";
                }
                mVideoDecoder = null;
            }

            //--------------------------------------------------------------------------------------
            if (mAudioDecoder != null) {
                try {
                    if (audioDecoderStarted) {
                        mAudioDecoder.stop();
                    }
                    mAudioDecoder.release();
                } catch (Exception e) {
                    logE("AudioDecoder, failed to stop/release AudioDeocder");
                    mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_RELEASING_AUDIO_DECODER;
                    mStatusMessage = "AudioDecoder, failed to stop/release AudioDeocder";
                }
                mAudioDecoder = null;
            }

            //--------------------------------------------------------------------------------------
            if (mVideoEncoder != null) {
                try {
                    if (videoEncoderStarted) {
                        mVideoEncoder.stop();
                    }
                    mVideoEncoder.release();
                } catch (Exception e) {
                    logE("VideoEncoder, failed to stop/release VideoEnocder");
                    mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_RELEASING_VIDEO_ENCODER;
                    mStatusMessage = "VideoEncoder, failed to stop/release VideoEnocder";
                }
                mVideoEncoder = null;
            }

            //--------------------------------------------------------------------------------------
            if (mAudioEncoder != null) {
                try {
                    // audioFormatChanged is set right after the audio encoder starts, so it serves
                    // as that encoder's started flag.
                    if (audioFormatChanged) {
                        mAudioEncoder.stop();
                    }
                    mAudioEncoder.release();
                } catch (Exception e) {
                    logE("AudioEncoder, failed to stop/release AudioEnocder");
                    mStatus = Transcoder$TRANSCODER_STATUS.STATUS_ERROR_RELEASING_AUDIO_ENCODER;
                    mStatusMessage = "AudioEncoder, failed to stop/release AudioEnocder";
                }
                mAudioEncoder = null;
            }

            //--------------------------------------------------------------------------------------
            if (mMuxer != null) {
                try {
                    if (muxerStarted) {
                        // Stopping the muxer finalizes the MP4; it is skipped when the muxer never
                        // started. A failure here changes only the message, not the status.
                        mMuxer.stop();
                    }
                    mMuxer.release();
                } catch (Exception e) {
                    logE("Muxer, failed to stop/release muxer");
                    Log.e("test", "run: Muxer error", e);
                    mStatusMessage = "Muxer, failed to stop/release muxer";
                }
                mMuxer = null;
            }

            // Notifiy progress listener
            if (mProgressListener != null) {
                // Called last, after every resource is released, on the transcoding thread.
                mProgressListener.onFinished(this);
            }

        }
    }

    //----------------------------------------------------------------------------------------------
    private void resetState() {
        // Restores the values observed by getProgress, isFinished and getStatus to their
        // not-started state.
        mAudioDurationUs = -1;
        mVideoDurationUs = -1;
        mAudioPresentationUs = -1;
        mVideoPresentationUs = -1;

        mFinished = false;

        mStatus = Transcoder$TRANSCODER_STATUS.STATUS_PENDING;
        mStatusMessage = "Transcoding...";

        mElapsedMs = -1;
    }

    //----------------------------------------------------------------------------------------------
    private static int videoBitrate(int width, int height) {
        // Returns the same 800,000 bps for every size; the arguments do not affect the result.
        return 800000;
    }

    private static int audioBitrate(int sampleRate, int channelCount) {
        // At or below 22,050 Hz the audio gets 64 kbps, and above it 128 kbps. The channel count
        // does not affect the result.
        if (sampleRate <= 22050)
            return 64000;
        else
            return 128000;
    }

    //----------------------------------------------------------------------------------------------
    private static boolean hasFlag(int flags, int flagToCheck) {
        // True only when every bit of flagToCheck is set. For example, flags 0x5 with check 0x4
        // gives true, while check 0x6 gives false.
        return (flags & flagToCheck) == flagToCheck;
    }

    //----------------------------------------------------------------------------------------------
    private static void copyBuffer(ByteBuffer destBuffer, ByteBuffer srcBuffer) {
        // The source is rewound so its whole content up to the limit is copied, then rewound again
        // so it can be read later. Flipping the destination leaves it positioned at 0 with the
        // limit at the bytes written.
        srcBuffer.rewind();
        destBuffer.put(srcBuffer);
        srcBuffer.rewind();
        destBuffer.flip();
    }

    //----------------------------------------------------------------------------------------------
    private static void listCodecs(String mime, boolean encoder) {
        // Only logs codec names and their types for diagnostics; nothing is returned or stored.
        logI("Codecs that support " + mime + (encoder ? " encoding:" : " decoding:"));
        MediaCodecInfo codecInfo;

        int mediaCodecInfoCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < mediaCodecInfoCount; i++) {
            codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Skips codecs of the other direction, so a call with encoder false lists decoders
            // only.
            if (codecInfo.isEncoder() != encoder) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                String type = types[j];
                // The type match ignores case, and for each matching codec all its supported types
                // are logged.
                if (type.equalsIgnoreCase(mime)) {
                    logI("  Codec " + codecInfo.getName() + ", supported " + types.length + " types:");
                    for (int k = 0; k < types.length; k++) {
                        logI("    Type " + k + " : " + types[k]);
                    }
                }
            }
        }
    }
}
