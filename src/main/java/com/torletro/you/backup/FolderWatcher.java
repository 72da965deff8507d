package com.torletro.you.backup;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;

/**
 * Watches a product's folder and tells its listener the path of each file written into it (once
 * closed after writing) or moved into it.
 */
public class FolderWatcher extends FileObserver {
    private final String folderPath;
    private FolderChangeListener listener;

    public FolderWatcher(Context context, String folderPath) {
        // CLOSE_WRITE reports a file only once its writer closes it, never half written. MOVED_TO
        // catches files renamed into the folder.
        super(folderPath, CLOSE_WRITE | MOVED_TO);
        this.folderPath = folderPath;
    }

    public void setListener(FolderChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // A local copy, so a setListener from another thread can't change the listener between the
        // check and the call.
        FolderChangeListener listener = this.listener;
        // A null path means the event concerns the folder itself.
        if (path != null && listener != null) {
            listener.onFileChanged(folderPath + File.separator + path);
        }
    }
}
