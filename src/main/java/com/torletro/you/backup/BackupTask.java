package com.torletro.you.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.Globals;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.utility.UploadMultipleAutoBackupMediaHelper;
import com.torletro.you.utility.UploadMultipleAutoBackupMediaHelper.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Backs up the photos of one product that its server album lacks
 * (PhotoBackupService.listUnbackedImages) into that album, creating the album first when none
 * is known, and records each uploaded photo's hash in the product's media file (hash to album
 * id, as the service records what the server lists). It lists the folder again after each
 * batch, so photos added meanwhile go up in the same run. A cancelled task stops before its
 * next photo and reports nothing; a photo the server answers after the cancel is still recorded.
 */
public class BackupTask implements Runnable {
    private static final String TAG = "BackupTask";

    private final PhotoBackupService service;
    private final String key;
    private final String name;
    private final String mediaPrefName;
    private BackupCallback callback;
    private UploadMultipleAutoBackupMediaHelper helper;
    /**
     * All fields from here down are read and written only under this object's lock. cancel,
     * addFile and the upload helper's callbacks can arrive while run() is working.
     */
    private boolean cancelled;
    private boolean filesAdded;
    private boolean batchEnded;
    private ErrorType batchError;
    private int total;
    private int remain;
    private int uploaded;
    private String thumbnail;

    public BackupTask(PhotoBackupService service, String key, String name, String mediaPrefName) {
        this.service = service;
        this.key = key;
        this.name = name;
        this.mediaPrefName = mediaPrefName;
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }

    /** The same keys as PhotoBackupService.getBackupProgress gives before a task runs. */
    public synchronized Bundle getProgress() {
        Bundle bundle = new Bundle();
        bundle.putString("AutoBackup_Production", name);
        // The bundle says "AutoBackup_Beginning" until the first photo of this run has been
        // recorded.
        bundle.putString("AutoBackup_Command", uploaded == 0 ? "AutoBackup_Beginning" : "AutoBackup_Progress");
        bundle.putInt("AutoBackup_Progress_RemainCount", remain);
        bundle.putInt("AutoBackup_Progress_TotalCount", total);
        if (thumbnail != null) {
            bundle.putString("AutoBackup_Progress_Thumbnail", thumbnail);
        }
        return bundle;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (helper != null) {
            helper.cancel();
        }
        // Wakes the wait() in upload, so run() returns now rather than when the batch ends.
        notifyAll();
    }

    /** A file that appeared in the product's folder while the task runs: it goes up in this run. */
    public synchronized void addFile(String key, String name, String filePath) {
        filesAdded = true;
        // These counts only hold until the next listing. run() recomputes remain and total from
        // the folder itself.
        total++;
        remain++;
    }

    @Override
    public void run() {
        ErrorType error = null;
        // Each pass lists the folder again and uploads what is still missing. The loop stops on an
        // error or when nothing is left.
        while (error == null) {
            List<ImageItem> images = service.listUnbackedImages(key);
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                // An empty listing ends the run only if no file arrived since the last listing.
                // Otherwise the folder is listed once more, because the new file may not have been
                // in this listing.
                if (images.isEmpty() && !filesAdded) {
                    break;
                }
                filesAdded = false;
                // For example, 3 photos uploaded in earlier batches and 5 listed now give remain 5
                // and total 8.
                remain = images.size();
                total = uploaded + remain;
            }
            // An empty listing with filesAdded set uploads nothing and goes straight back to
            // listing.
            if (!images.isEmpty()) {
                error = upload(images);
            }
        }
        // A cancel that came after the loop's last check still suppresses the result. That
        // includes a cancel during album creation.
        synchronized (this) {
            if (cancelled) {
                return;
            }
        }
        Log.d(TAG, "[run] " + name + " ended: " + (error == null ? "complete" : error));
        if (error == null) {
            // setCallback must have been called before run(). The result goes to the callback
            // without a null check.
            callback.onComplete();
        } else {
            callback.onError(error);
        }
    }

    /** Uploads one batch; null when all went up (or the task was cancelled meanwhile). */
    private ErrorType upload(final List<ImageItem> images) {
        String albumId = service.getProductAlbumId(key);
        // An empty id means no album is known for this product. One is created, and its id is kept
        // under the product key.
        if (albumId.isEmpty()) {
            Pair<String, String> reply = ApiClient.callApi("backup", "createProductAlbum", Arrays.asList(
                    new RequestParam("token", Globals.getInstance().getToken()), new RequestParam("product", key)), null);
            if (!"200".equals(reply.first)) {
                // A null status means no reply came at all. Any other status than "200" counts as
                // a refusal.
                return reply.first == null ? ErrorType.ERROR_NO_NETWORK : ErrorType.ERROR_UPLOAD_FAILED;
            }
            try {
                albumId = new JSONObject(reply.second).getJSONObject("result").getString("albumId");
            } catch (JSONException e) {
                return ErrorType.ERROR_UPLOAD_FAILED;
            }
            preferences("productAlbumIdMapPref").edit().putString(key, albumId).apply();
        }
        final String album = albumId;
        // Creating, starting and waiting all happen under this lock, so a cancel can't slip in
        // between them. wait() releases the lock, which lets the helper's callbacks, all of which
        // synchronize on this, run meanwhile.
        synchronized (this) {
            if (cancelled) {
                return null;
            }
            // Reset for each batch, so the previous batch's end is not taken for this one.
            batchEnded = false;
            thumbnail = images.get(0).getFilePath();
            helper = new UploadMultipleAutoBackupMediaHelper(album, images, new UploadMultipleAutoBackupMediaHelper.Callback() {
                @Override
                public void onProgress(int index, int count, ImageItem image) {
                    synchronized (BackupTask.this) {
                        thumbnail = image.getFilePath();
                    }
                }

                @Override
                public void onUploaded(ImageItem image) {
                    backedUp(image, album);
                }

                @Override
                public void onComplete() {
                    batchEnd(null);
                }

                @Override
                public void onError(ErrorType errorType) {
                    batchEnd(errorType);
                }
            });
            helper.start();
            // This is a loop and not a single wait(), to guard against spurious wakeups.
            while (!batchEnded && !cancelled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt counts as a cancel. The batch is abandoned and the run ends
                    // without a result.
                    cancelled = true;
                }
            }
            // A cancelled batch gives null, so run() reaches its own cancel check and returns
            // silently.
            return cancelled ? null : batchError;
        }
    }

    private synchronized void batchEnd(ErrorType error) {
        batchError = error;
        batchEnded = true;
        notifyAll();
    }

    private synchronized void backedUp(ImageItem image, String albumId) {
        // The photo is recorded even when the task has been cancelled. The key is the photo's hash
        // and the value is the album id.
        preferences(mediaPrefName).edit().putString(image.getHash(), albumId).apply();
        uploaded++;
        remain--;
    }

    private SharedPreferences preferences(String fileName) {
        return service.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
