package com.torletro.media;

/**
 * {@link MediaSource.PathSource} under its shortened name.
 */
public class w extends MediaSource.PathSource {
    public w(String path) {
        super(path);
    }

    public ExtractorSource a() {
        return build();
    }
}
