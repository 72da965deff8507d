package com.torletro.cesar;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Gives an (empty) file a video and/or an audio track in Robolectric's media extractor.
 */
public final class TestMedia {
    public static String register(File file, boolean video, boolean audio, long durationUs) {
        DataSource source = DataSource.toDataSource(file.getPath());
        if (video) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(source, format, new byte[4096]);
        }
        if (audio) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(source, format, new byte[16384]);
        }
        return file.getPath();
    }

    private TestMedia() {
    }
}
