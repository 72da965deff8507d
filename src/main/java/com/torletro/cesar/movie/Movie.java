/*
 * An immutable pair of a video stream and an audio stream; either may be null, and MovieValidator
 * checks both.
 */
package com.torletro.cesar.movie;

public class Movie {
    /**
     * Shared instance with both streams null; the validator logs a warning for each stream and
     * still returns true.
     */
    public static final Movie EMPTY_MOVIE = new Movie(null, null);

    // @formatter:off
    private final MediaStream mVideoStream;
    private final MediaStream mAudioStream;

    public Movie(MediaStream videoStream, MediaStream audioStream) {
        mVideoStream = videoStream;
        mAudioStream = audioStream;
    }

    public MediaStream getVideoStream() {
        return mVideoStream;
    }

    public MediaStream getAudioStream() {
        return mAudioStream;
    }
    // @formatter:on
}
