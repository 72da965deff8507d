/*
 * Common type for every entry in a segment's item list, each freed through release().
 */
package com.torletro.cesar.movie;

public interface SegmentItem {
    public void release();
}
