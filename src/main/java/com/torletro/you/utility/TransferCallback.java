package com.torletro.you.utility;

/** A DownloadListener under the names some screens use: finish and error. */
public interface TransferCallback extends DownloadListener {
    void onFinish();

    /** @param error -1: the file could not be fetched or written */
    void onError(int error);

    @Override
    default void onSuccess(String path) {
        onFinish();
    }

    @Override
    default void onFailure() {
        onError(-1);
    }
}
