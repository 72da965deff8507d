package com.torletro.cesar.movie;

/**
 * An image media type. It adds nothing to Media.
 */
public class MediaImage extends Media {
}
