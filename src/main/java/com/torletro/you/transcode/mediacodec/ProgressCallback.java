package com.torletro.you.transcode.mediacodec;

/**
 * Hears a {@link Transcoder} run: its progress in whole percent after each frame written, and its
 * end, success or not, once everything is released.
 */
public interface ProgressCallback {
    void onProgress(int percent);

    void onFinished(Transcoder transcoder);
}
