package com.torletro.you.utility;

import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import java.util.List;

/**
 * Uploads a batch of a product's photos into its backup album through a MediaUploader (each
 * with its hash, which the album's media list gives back) and reports the outcome.
 */
public class UploadMultipleAutoBackupMediaHelper {

    public enum ErrorType {
        /** No answer came from the server. */
        ERROR_NO_NETWORK,
        /** The server refused an upload. */
        ERROR_UPLOAD_FAILED
    }

    /** Hears the batch, on the uploader's worker thread. */
    public interface Callback {
        void onProgress(int index, int total, ImageItem image);

        /** The server took the image: heard even when the batch was cancelled meanwhile. */
        void onUploaded(ImageItem image);

        void onComplete();

        void onError(ErrorType errorType);
    }

    private final MediaUploader uploader = new MediaUploader();

    /**
     * Images upload in list order. An empty list gives onComplete right away.
     */
    public UploadMultipleAutoBackupMediaHelper(String albumId, List<ImageItem> images, final Callback callback) {
        for (ImageItem image : images) {
            // No source or media id, so each image is sent as a new file with its own hash.
            uploader.addImage(albumId, image, null, null, null, "0");
        }
        uploader.setListener(new MediaUploadListener() {
            @Override
            public void onUploadProgress(int index, int total, ImageItem image, VideoItem video) {
                callback.onProgress(index, total, image);
            }

            @Override
            public void onItemUploaded(int index, int total, ImageItem image, VideoItem video) {
                callback.onUploaded(image);
            }

            @Override
            public void onUploadComplete(MediaUploader uploader) {
                // Clears the results and ends the worker thread, so this helper cannot start
                // again.
                uploader.finalize();
                callback.onComplete();
            }

            @Override
            public void onFail(String error) {
                uploader.finalize();
                // A null status means no answer came. Any status, including "500" for an
                // unreadable reply, means the upload was refused.
                callback.onError(error == null ? ErrorType.ERROR_NO_NETWORK : ErrorType.ERROR_UPLOAD_FAILED);
            }
        });
    }

    public void start() {
        uploader.startUpload();
    }

    public void cancel() {
        // After this, neither onComplete nor onError comes; only onUploaded for the image already
        // at the server.
        uploader.cancel();
    }
}
