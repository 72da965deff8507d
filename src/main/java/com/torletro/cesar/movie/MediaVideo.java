/*
 * A Media subtype for video clips that adds no members of its own.
 */
package com.torletro.cesar.movie;

public class MediaVideo extends Media {
}
