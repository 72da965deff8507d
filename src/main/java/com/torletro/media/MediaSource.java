package com.torletro.media;

/**
 * The sources that {@link TrackReader} reads tracks from.
 */
public class MediaSource {
    /**
     * A media file given by its path.
     */
    public static class PathSource extends ExtractorSourceBuilder {
        /**
         * The inherited offset and length setters have no effect on a path.
         */
        public PathSource(String path) {
            super(path);
        }
    }
}
