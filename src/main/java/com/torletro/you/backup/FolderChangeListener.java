package com.torletro.you.backup;

/** Told of each file that appears in a watched folder. */
public interface FolderChangeListener {
    /**
     * filePath is the full path, folder and file name joined. FileObserver calls it on its own
     * event thread, not the main thread.
     */
    void onFileChanged(String filePath);
}
