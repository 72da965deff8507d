/*
 * Downloads a URL into a file on the shared thread pool. download queues fetch, which checks for
 * status 200, creates missing parent folders, and copies the body in 8 KB chunks, reporting
 * percent done when the length is known. Its boolean becomes one onSuccess or onFailure call.
 * Callback folds both into onResult.
 */
package com.torletro.you.utility;

import android.util.Log;

import com.torletro.you.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a URL into a file on a background thread and tells a DownloadListener. */
public class FileDownloader {
    private static final String TAG = "FileDownloader";

    /** A DownloadListener that only wants to know whether the file arrived. */
    public interface Callback extends DownloadListener {
        void onResult(boolean result);

        @Override
        default void onSuccess(String path) {
            onResult(true);
        }

        @Override
        default void onFailure() {
            onResult(false);
        }

        @Override
        default void onProgress(int progress) {
        }
    }

    /**
     * Returns at once, and the listener runs on a pool thread, so any UI work must be posted back.
     */
    public void download(final String url, final String path, final DownloadListener listener) {
        Globals.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (fetch(url, new File(path), listener)) {
                    listener.onSuccess(path);
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    private static boolean fetch(String url, File file, DownloadListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A status other than 200 fails before the file is opened, so an existing file is left
            // untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + ": status " + connection.getResponseCode());
                return false;
            }
            // This is -1 when the server gives no length, which turns off progress reports.
            long size = connection.getContentLengthLong();
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (size > 0) {
                        // The multiplication is done in long before dividing: 4096 of 16384 bytes
                        // gives 4096*100/16384 = 25.
                        listener.onProgress((int) (done * 100 / size));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a bad status.
                connection.disconnect();
            }
        }
    }
}
