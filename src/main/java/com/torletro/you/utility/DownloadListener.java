package com.torletro.you.utility;

/** Hears a FileDownloader's download, on its worker thread. */
public interface DownloadListener {
    /**
     * path is the same one given to download().
     */
    void onSuccess(String path);

    void onFailure();

    /** @param progress percent done, when the server gave the size */
    void onProgress(int progress);
}
