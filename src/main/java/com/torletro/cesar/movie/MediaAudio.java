package com.torletro.cesar.movie;

/**
 * An audio media type. It adds nothing to Media.
 */
public class MediaAudio extends Media {
}
