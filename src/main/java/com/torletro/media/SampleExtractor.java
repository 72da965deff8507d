package com.torletro.media;

import android.media.MediaExtractor;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the samples of the selected tracks of a source in time order. Each selected track has a
 * MediaExtractor of its own; the sample calls act on the track whose next sample is earliest.
 */
public class SampleExtractor extends TrackReader {
    private final MediaExtractor[] mTrackExtractors;
    private final boolean[] mTrackEnded;

    /**
     * Both arrays are indexed by the file's track index; the base extractor only supplies the
     * count.
     */
    private SampleExtractor(ExtractorSource source) {
        super(source);
        mTrackExtractors = new MediaExtractor[getTrackCount()];
        mTrackEnded = new boolean[mTrackExtractors.length];
    }

    public static SampleExtractor create(ExtractorSource source) {
        return new SampleExtractor(source);
    }

    /**
     * Opens a separate extractor per track so each keeps its own read position. Selecting a track
     * twice does nothing, and the index must be below getTrackCount().
     */
    public void selectTrack(int index) throws IOException {
        if (mTrackExtractors[index] == null) {
            MediaExtractor extractor = mSource.open();
            extractor.selectTrack(index);
            mTrackExtractors[index] = extractor;
        }
    }

    /**
     * The track whose next sample comes first, or -1 when every selected track has ended.
     */
    public int getSampleTrackIndex() {
        int track = -1;
        long trackTimeUs = 0;
        for (int i = 0; i < mTrackExtractors.length; i++) {
            MediaExtractor extractor = mTrackExtractors[i];
            // Skips unselected tracks, tracks marked ended, and extractors that are past their
            // last sample.
            if (extractor == null || mTrackEnded[i] || extractor.getSampleTrackIndex() < 0) {
                continue;
            }
            long timeUs = extractor.getSampleTime();
            // Strict less-than means that on equal times the lower track index wins.
            if (track < 0 || timeUs < trackTimeUs) {
                track = i;
                trackTimeUs = timeUs;
            }
        }
        return track;
    }

    public long getSampleTime() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : mTrackExtractors[track].getSampleTime();
    }

    public int getSampleFlags() {
        int track = getSampleTrackIndex();
        return track < 0 ? 0 : mTrackExtractors[track].getSampleFlags();
    }

    /**
     * Leaves the buffer's position at the offset and its limit after the sample, and returns the
     * sample's size, or -1 when no sample is left.
     */
    public int readSampleData(ByteBuffer buffer, int offset) {
        // Every sample call picks the earliest track afresh. A negative size marks this track
        // ended, so later calls move on to the next track.
        int track = getSampleTrackIndex();
        if (track < 0) {
            return -1;
        }
        int size = mTrackExtractors[track].readSampleData(buffer, offset);
        if (size < 0) {
            mTrackEnded[track] = true;
        } else {
            buffer.limit(offset + size);
            buffer.position(offset);
        }
        return size;
    }

    /**
     * Returns false only once no selected track has a sample left, not when just this track ends.
     */
    public boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return false;
        }
        if (!mTrackExtractors[track].advance()) {
            mTrackEnded[track] = true;
        }
        return getSampleTrackIndex() >= 0;
    }

    @Override
    public void release() {
        // Releases the per-track extractors first, then the base one in TrackReader.
        for (MediaExtractor extractor : mTrackExtractors) {
            if (extractor != null) {
                extractor.release();
            }
        }
        super.release();
    }
}
