package com.torletro.cesar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Group;
import com.torletro.cesar.movie.Layer;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaStream;
import com.torletro.cesar.movie.Track;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Media for the engine's tests: a file with tracks in Robolectric's media extractor, a stream of
 * one cut of it, and waiting for the engine's events on the main looper.
 */
public final class TestMedia {
    public static String register(File file, boolean video, boolean audio, long durationUs) {
        // The extractor finds these tracks by this path, so the media must be opened with the
        // returned path.
        DataSource source = DataSource.toDataSource(file.getPath());
        if (video) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            // In microseconds, the same value stream uses for the cut's end.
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

    /**
     * A stream of one cut playing the whole media from time 0.
     */
    public static MediaStream stream(Media media, String path, long durationUs) {
        media.setPath(path);
        Cut cut = new Cut();
        cut.setMedia(media);
        // End and mark-out both equal the duration, so the cut covers the whole media.
        cut.setEndTime(durationUs);
        cut.setMarkOutTime(durationUs);
        Layer layer = new Layer();
        // A single layer with a single track holds the one cut; one group holds the layer.
        layer.setTrack1(new Track());
        layer.getTrack1().setCutList(Collections.singletonList(cut));
        Group group = new Group();
        group.setLayerList(Collections.singletonList(layer));
        MediaStream stream = new MediaStream();
        stream.setGroupList(Collections.singletonList(group));
        return stream;
    }

    /**
     * Runs the main looper (where the engine's events arrive) until the condition holds; fails
     * after a minute.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 60000 ms is the one-minute limit.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the events queued on the main looper. The sleep gives other threads time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Only static helpers, so no instances.
     */
    private TestMedia() {
    }
}
