package com.torletro.shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for what a device's media extractor tells of a track's samples and Robolectric's
 * extractor shadow leaves out (its native parts answer 0 and do nothing): the time of the next
 * sample, spread evenly over the track's duration (its format's KEY_DURATION) by the bytes already
 * read, with -1 for time and track once the track has no sample left; and seeking, which moves
 * the read position to the time. Set for all tests in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class ShadowTimedMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected int getSampleTrackIndex() {
        int track = super.getSampleTrackIndex();
        return track >= 0 && position(track) < length(track) ? track : -1;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : durationUs(track) * position(track) / length(track);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = super.getSampleTrackIndex();
        if (track < 0) {
            return;
        }
        long durationUs = durationUs(track);
        // The mode is ignored: Android moves to a sync sample chosen by mode, while this lands on
        // the byte matching the time.
        long position = durationUs > 0 ? Math.max(0, timeUs) * length(track) / durationUs : 0;
        ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track] = (int) Math.min(position, length(track));
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track] = 0;
    }

    private int position(int track) {
        return ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
    }

    private int length(int track) {
        return ReflectionHelpers.<byte[]>getField(track(track), "sampleData").length;
    }

    private long durationUs(int track) {
        MediaFormat format = getTrackFormat(track);
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    private Object track(int track) {
        return ReflectionHelpers.<List<?>>getField(this, "tracks").get(track);
    }
}
