package com.torletro.media;

import android.media.MediaFormat;

/**
 * {@link TrackReader} under its shortened names.
 */
public class m extends TrackReader {
    m(ExtractorSource source) {
        super(source);
    }

    public static m a(ExtractorSource source) {
        return new m(source);
    }

    public int b() {
        return getTrackCount();
    }

    public MediaFormat a(int index) {
        return getTrackFormat(index);
    }
}
