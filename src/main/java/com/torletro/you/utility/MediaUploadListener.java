package com.torletro.you.utility;

import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Hears a MediaUploader's run, on its worker thread. The uploader calls onUploadStart,
 * onUploadProgress, onItemUploaded, onUploadComplete and onFail; each reaches, in turn, the other
 * names the screens implement.
 */
public interface MediaUploadListener {
    /**
     * Each onUploadX here only forwards to the screen-side name, so a screen overrides either
     * level. Overriding the upper one without calling super cuts off the lower one.
     */
    default void onUploadStart() {
        onStart();
    }

    default void onStart() {
    }

    /** Before each item: index from 0 of total; the item is an image or a video (else both null). */
    default void onUploadProgress(int index, int total, ImageItem image, VideoItem video) {
        onProgress(index, total, image, video);
    }

    default void onProgress(int index, int total, ImageItem image, VideoItem video) {
    }

    /**
     * After each item the server took, as soon as it answers; also for the item that was at the
     * server when the run was cancelled.
     */
    default void onItemUploaded(int index, int total, ImageItem image, VideoItem video) {
    }

    /**
     * Chain: onUploadComplete, then onUploadFinished, then onComplete(uploader), then
     * onComplete(results). Whichever link is overridden ends the chain there.
     */
    default void onUploadComplete(MediaUploader uploader) {
        onUploadFinished(uploader);
    }

    default void onUploadFinished(MediaUploader uploader) {
        onComplete(uploader);
    }

    default void onComplete(MediaUploader uploader) {
        // The list is a copy taken at this moment, not the uploader's own.
        onComplete(uploader.getUploadedItems());
    }

    default void onComplete(List<UploadResult> results) {
    }

    /** @param error the server's status for the item that failed, null when no answer came */
    default void onFail(String error) {
        // A failure goes on through onUploadFailed and onUploadStopped to onReset, so onReset
        // hears every failure unless an earlier link is overridden.
        onUploadFailed();
    }

    default void onUploadFailed() {
        onUploadStopped();
    }

    default void onUploadStopped() {
        onReset();
    }

    default void onReset() {
    }

    /** One uploaded item as a topic or comment component: its type and media id, and the media. */
    class UploadResult extends BulletinAttachment {
        public UploadResult(String type, long mediaId, CloudMedia media) {
            super(type, mediaId);
            this.media = media;
        }

        /**
         * "value" carries the media id. The checked JSONException is turned unchecked so callers
         * need not handle it.
         */
        public JSONObject toJson() {
            try {
                return new JSONObject().put("type", type).put("value", refId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
