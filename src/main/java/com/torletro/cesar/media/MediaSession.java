package com.torletro.cesar.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Factory for playback and production sessions and the encoder formats they use.
 */
public class MediaSession {
    private static final String TAG = MediaSession.class.getSimpleName();

    public enum Type {
        VIDEO, AUDIO
    };

    protected MediaSession() {
        // Make constructor not publicly available
    }

    public static MediaPlaybackSession createPlaybackSession(
            String mediaPath, Type trackType) {
        return new MediaPlaybackSession(mediaPath, trackType);
    }

    public static MediaProductionSession createProductionSession(
            String mediaPath, long preferingDuration,
            MediaFormat initialVideoFormat, MediaFormat initialAudioFormat) throws IOException {
        return new MediaProductionSession(mediaPath, preferingDuration,
                initialVideoFormat, initialAudioFormat);
    }

    /**
     * The color format is fixed to surface input, so a video encoder built from this format is fed
     * through getInputSurface rather than byte buffers.
     */
    public static MediaFormat createVideoFormat(String mime, int width,
            int height, int bitRateVideo, int frameRate,
            int iFrameIntervalSec) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width,
                height);

        // Set some properties. Failing to specify some of these can cause the
        // MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRateVideo);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSec);

        return format;
    }

    /**
     * Only AAC gets a profile, and it is always Low Complexity. Other mimes, including 3GPP audio,
     * get just the bit rate.
     */
    public static MediaFormat createAudioFormat(String mime, int audioSampleRate,
            int audioChannelCount, int bitRateAudio) {
        MediaFormat format = MediaFormat.createAudioFormat(mime,
                audioSampleRate, audioChannelCount);

        // Set some properties. Failing to specify some of these can cause the
        // MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRateAudio);

        // Only aac format needs the profile key
        if (mime.equals("audio/mp4a-latm")){
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }else if (mime.equals("audio/3gpp")) {
        }
        
        return format;
    }
}
