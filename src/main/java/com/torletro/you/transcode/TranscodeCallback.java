package com.torletro.you.transcode;

import com.torletro.cesar.renderengine.ErrorHandler;

/**
 * What a transcode through the editing engine tells its caller (MediaTranscodeHelper_CESAR).
 */
public interface TranscodeCallback {
    /** The output is set up and frames start going into it. */
    void onPrepared();

    /** Percent of the source done, 0..100. */
    void onProgress(int percent);

    /** The output file is complete. */
    void onComplete();

    /** The transcode failed and was stopped; its partial output is deleted. */
    void onError(ErrorHandler.ErrorDetailInfo errorInfo);
}
