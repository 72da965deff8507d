package com.torletro.you.transcode;

import com.torletro.cesar.editingmanager.EditingManager;
import com.torletro.cesar.movie.Movie;
import com.torletro.cesar.renderengine.ErrorHandler;

/**
 * Hands the editing engine's events of one transcode on to its callback: prepared, progress,
 * completion and errors. A failed transcode is stopped, which deletes its partial output.
 */
public class ProductionListener implements EditingManager.OnPreparedListener, EditingManager.OnCompletionListener,
        EditingManager.OnProductionListener, EditingManager.OnErrorListener {
    private final MediaTranscodeHelper_CESAR mHelper;
    private final TranscodeCallback mCallback;

    public ProductionListener(MediaTranscodeHelper_CESAR helper, TranscodeCallback callback) {
        mHelper = helper;
        mCallback = callback;
    }

    @Override
    public void onPrepared(EditingManager mp, Movie movie) {
        mCallback.onPrepared();
    }

    @Override
    public boolean onProgressChanged(EditingManager mp, Movie movie, int percent) {
        mCallback.onProgress(percent);
        return true;
    }

    @Override
    public void onCompletion(EditingManager mp, Movie movie) {
        mCallback.onComplete();
    }

    @Override
    public boolean onError(EditingManager mp, ErrorHandler.ErrorDetailInfo errorInfo) {
        mHelper.stop();
        mCallback.onError(errorInfo);
        return true;
    }
}
