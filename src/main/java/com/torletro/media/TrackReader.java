/*
 * Opens one MediaExtractor on the source as soon as it is built, and answers track counts and
 * formats from it until release(). SampleExtractor reuses mSource to open its own extractors.
 */
package com.torletro.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Reads the track formats of a media source.
 */
public class TrackReader {
    final ExtractorSource mSource;
    final MediaExtractor mExtractor;

    TrackReader(ExtractorSource source) {
        mSource = source;
        try {
            mExtractor = source.open();
        } catch (IOException e) {
            // An open failure becomes unchecked, and its message names the source's path or
            // "descriptor @offset+length".
            throw new IllegalArgumentException("Cannot read " + source, e);
        }
    }

    public static TrackReader open(ExtractorSource source) {
        return new TrackReader(source);
    }

    public int getTrackCount() {
        return mExtractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        return mExtractor.getTrackFormat(index);
    }

    public void release() {
        mExtractor.release();
    }
}
