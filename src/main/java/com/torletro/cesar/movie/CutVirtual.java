package com.torletro.cesar.movie;

/**
 * A cut that shows one still frame of its media, taken at frameTimeUs, e.g. where a transition
 * runs past the cut it blends.
 */
public class CutVirtual extends Cut {
    /**
     * Time in the media's own clock (us), not movie time. getMediaSeek returns it unchanged.
     */
    private long mFrameTimeUs;

    public long getFrameTimeUs() {
        return mFrameTimeUs;
    }

    public void setFrameTimeUs(long frameTimeUs) {
        mFrameTimeUs = frameTimeUs;
    }
}
