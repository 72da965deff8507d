/*
 * Holds output encoding settings. The audio sample rate is clamped to 8000–48000 Hz and the
 * channel count capped at 2 before being stored. The codec MIME types, frame rate, I-frame
 * interval and audio bit rate are fixed constants on each instance.
 */
package com.torletro.cesar.media;

import android.util.Log;

public class ProductionFormat {
    private final static String TAG = "ProductioNFormat";
    public final String MIME_TYPE_VIDEO = "video/avc";
    public final int FRAME_RATE = 30;
    public final int IFRAME_INTERVAL = 1;

    public final String MIME_TYPE_AUDIO = "audio/mp4a-latm";
    public final int MIN_AUDIO_SAMPLERATE = 8000;
    public final int MAX_AUDIO_SAMPLERATE = 48000;
    public final int BIT_RATE_AUDIO = 128000; // 128 kbit/s
    
    public int mWidth;
    public int mHeight;
    public int mSampleRate;
    public int mChannelCount;
    public String mOutputPath;
    public int mBitRateVideo = 0;

    public ProductionFormat(int width, int height, int bitRateVideo, int sampleRate, int channelCount, String outputPath) {
        super();

        // Clamping examples: 4000 Hz becomes 8000 Hz and 96000 Hz becomes 48000 Hz, each with a
        // warning.
        if (sampleRate < MIN_AUDIO_SAMPLERATE) {
            Log.w(TAG, "Audio Sample rate is 8 to 48kHz");
            sampleRate = MIN_AUDIO_SAMPLERATE;
        }
        if (sampleRate > MAX_AUDIO_SAMPLERATE) {
            Log.w(TAG, "Audio Sample rate is 8 to 48kHz");
            sampleRate = MAX_AUDIO_SAMPLERATE;
        }
        // Only the upper bound is enforced: 6 becomes 2, while 0 or negative counts are kept as
        // given.
        if (channelCount > 2) {
            Log.w(TAG, "Audio Channel count is 1 to 2 only");
            channelCount = 2;
        }

        mWidth = width;
        mHeight = height;
        mSampleRate= sampleRate;
        mChannelCount= channelCount;
        mOutputPath = outputPath;
        mBitRateVideo = bitRateVideo;
    }

    @Override
    public String toString() {
        // Example: 1280, 720, 4000000, 44100, 2 prints "1280x720 4000000bps 44100Hz 2ch".
        return mWidth + "x" + mHeight + " " + mBitRateVideo+"bps " + mSampleRate+"Hz "+ mChannelCount+"ch";
    }
}
