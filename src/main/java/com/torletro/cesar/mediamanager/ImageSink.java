package com.torletro.cesar.mediamanager;

import android.graphics.Bitmap;

/**
 * Receives the picture of an image slot.
 */
public interface ImageSink {
    /**
     * Called from nextSample with the decoded picture, which is null when the file cannot be
     * decoded.
     */
    void onSampleRead(Bitmap bitmap);
}
