package com.torletro.cesar.media;

import android.media.MediaFormat;
import android.view.Surface;

/**
 * Receives the output of a media source.
 */
public interface  MediaSinkBase {
    /**
     * Access output format
     * @param format
     */
    void onOutputFormatChanged(MediaFormat format);

    /**
     * Create a surface for ouput byteBuffer
     */
    Surface getDecoderSurface();

    /**
     * Access the output data.
     * @param sample output data
     */
    void onSampleRead(MediaSample sample);
}
