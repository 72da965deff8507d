package com.torletro.you.utility;

import android.util.Log;
import android.util.Pair;

import com.torletro.you.Globals;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.MediaUploadListener.UploadResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the photos, recordings and videos added to it, in order, into their albums (call
 * media.upload, the file as the body), on its own worker thread, and tells its listener. An item
 * that already has a media id is not sent again; one with a source media id is copied by the
 * server. The first failure ends the run.
 */
public class MediaUploader {
    private static final String TAG = "MediaUploader";

    /**
     * One queued upload. Every field goes into the request as it stands, so fields never set are
     * sent as null.
     */
    private static class Item {
        String albumId;
        String type;
        String path;
        String fileName;
        String hash;
        String duration;
        /**
         * When set, the item is already on the server: send only records a result for it.
         */
        String mediaId;
        String sourceUserId;
        String sourceMediaId;
        String sourceMediaType;
        ImageItem image;
        VideoItem video;
    }

    /**
     * Both lists are guarded by this object's lock. The worker reaches uploaded only through add.
     */
    private final List<Item> items = new ArrayList<>();
    private final List<UploadResult> uploaded = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MediaUploadListener listener;
    /**
     * Read by the worker without the lock, so a cancel or a new run id is seen before the next
     * item.
     */
    private volatile boolean cancelled;
    /**
     * A run keeps going only while this still equals the id it took at start.
     */
    private volatile int runId;

    public void setListener(MediaUploadListener listener) {
        this.listener = listener;
    }

    /**
     * Only queues the image; nothing is sent until start.
     */
    public synchronized void addImage(String albumId, ImageItem image, String sourceUserId, String sourceMediaId, String mediaId, String sourceMediaType) {
        Item item = new Item();
        item.albumId = albumId;
        item.type = "Photo";
        item.path = image.getPath();
        item.fileName = image.getName();
        item.hash = image.getHash();
        item.sourceUserId = sourceUserId;
        item.sourceMediaId = sourceMediaId;
        item.mediaId = mediaId;
        item.sourceMediaType = sourceMediaType;
        item.image = image;
        items.add(item);
    }

    public void upload(String albumId, ImageItem image, String sourceUserId, String sourceMediaId, String mediaId, String sourceMediaType) {
        addImage(albumId, image, sourceUserId, sourceMediaId, mediaId, sourceMediaType);
    }

    /** @param duration the recording's length in milliseconds */
    public synchronized void addAudio(String albumId, String path, long duration) {
        Item item = new Item();
        item.albumId = albumId;
        item.type = "Audio";
        item.path = path;
        item.fileName = new File(path).getName();
        // Sent as decimal text: 83000 ms becomes "83000".
        item.duration = String.valueOf(duration);
        items.add(item);
    }

    public void uploadAudio(String albumId, String path, long duration) {
        addAudio(albumId, path, duration);
    }

    public synchronized void addVideo(String albumId, VideoItem video) {
        Item item = new Item();
        item.albumId = albumId;
        item.type = "Video";
        item.path = video.getPath();
        item.fileName = video.getDisplayName();
        item.video = video;
        items.add(item);
    }

    public void uploadVideo(String albumId, VideoItem video) {
        addVideo(albumId, video);
    }

    /** Clears the results of an earlier run. */
    public synchronized void prepare() {
        uploaded.clear();
        // Runs only after a cancel. Clearing cancelled alone would let the cancelled run, if still
        // on the worker, go on with its next item. The new id stops it, and add drops its late
        // result.
        if (cancelled) {
            runId++;
        }
        cancelled = false;
    }

    /** Uploads the items added so far. */
    public void start() {
        final List<Item> queue;
        final int run;
        // Taken and cleared under the lock, so items added during this run wait for the next
        // start.
        synchronized (this) {
            queue = new ArrayList<>(items);
            items.clear();
            run = runId;
        }
        // A single thread, so runs go one after another in the order start was called.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onUploadStart();
                // Checked before each item. A cancel, or a prepare after a cancel, stops the run,
                // but the item already in send still finishes.
                for (int i = 0; i < queue.size() && !cancelled && run == runId; i++) {
                    Item item = queue.get(i);
                    listener.onUploadProgress(i, queue.size(), item.image, item.video);
                    Pair<String, String> reply = send(item, run);
                    // A null status (no answer) or any status but "200" ends the run. The items
                    // after it are dropped, not put back in items.
                    if (!"200".equals(reply.first)) {
                        Log.e(TAG, "upload of " + item.path + " failed: " + reply.first);
                        listener.onFail(reply.first);
                        return;
                    }
                    listener.onItemUploaded(i, queue.size(), item.image, item.video);
                }
                // A cancelled or superseded run ends without onUploadComplete or onFail.
                if (!cancelled && run == runId) {
                    listener.onUploadComplete(MediaUploader.this);
                }
            }
        });
    }

    /**
     * Clears earlier results first. Calling start alone adds to them.
     */
    public void startUpload() {
        prepare();
        start();
    }

    /**
     * Stops the run before its next item; the listener hears no more but onItemUploaded for the
     * item at the server.
     */
    public void cancel() {
        // Only a flag: the worker sees it at its next check.
        cancelled = true;
    }

    /** Ends the worker thread once the runs started so far are done. */
    public void release() {
        // After this, start throws RejectedExecutionException.
        executor.shutdown();
    }

    /** Forgets the items and results and ends the worker thread; called once the results are read. */
    @Override
    public synchronized void finalize() {
        // After this, start throws RejectedExecutionException, as after release.
        items.clear();
        uploaded.clear();
        executor.shutdown();
    }

    public synchronized List<UploadResult> getUploadedItems() {
        // A copy, so the caller may keep it while the run adds more.
        return new ArrayList<>(uploaded);
    }

    public List<UploadResult> getComponents() {
        return getUploadedItems();
    }

    private Pair<String, String> send(Item item, int run) {
        if (item.mediaId != null) {
            // mediaId must hold a decimal long, e.g. "42"; other text throws on the worker thread.
            // The result carries no media.
            add(run, new UploadResult(item.type, Long.parseLong(item.mediaId), null));
            return new Pair<>("200", null);
        }
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        params.add(new RequestParam("albumId", item.albumId));
        params.add(new RequestParam("type", item.type));
        params.add(new RequestParam("fileName", item.fileName));
        params.add(new RequestParam("hash", item.hash));
        params.add(new RequestParam("duration", item.duration));
        params.add(new RequestParam("sourceUserId", item.sourceUserId));
        params.add(new RequestParam("sourceMediaId", item.sourceMediaId));
        params.add(new RequestParam("sourceMediaType", item.sourceMediaType));
        // With a source media id the server copies that media, so no file is read or sent.
        Pair<String, String> reply = ApiClient.callApi("media", "upload", params, item.sourceMediaId == null ? new File(item.path) : null);
        if ("200".equals(reply.first)) {
            try {
                // A 200 whose body has no result.mediaId is reported as "500", so the run stops as
                // it would for a refused upload.
                JSONObject media = new JSONObject(reply.second).getJSONObject("result");
                add(run, new UploadResult(item.type, media.getLong("mediaId"), MediaParser.parseMedia(item.albumId, media)));
            } catch (JSONException e) {
                return new Pair<>("500", reply.second);
            }
        }
        return reply;
    }

    /** Keeps the result unless its run was cancelled and another started since. */
    private synchronized void add(int run, UploadResult result) {
        if (run == runId) {
            uploaded.add(result);
        }
    }
}
