/*
 * Applies one upload progress event on the UI thread. index is zero-based and shown one-based, so
 * index 0 of total 3 displays '1' and '3'. An image item shows its preview, otherwise a video item
 * shows its thumbnail; with neither, only the count changes. Nothing happens when the dialog is
 * null.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

class DinBenDonUploadProgressRunnable implements Runnable {
    final DinBenDonUploadCallback callback;
    final int index;
    final int total;
    final ImageItem imageItem;
    final VideoItem videoItem;

    DinBenDonUploadProgressRunnable(DinBenDonUploadCallback callback, int index, int total, ImageItem imageItem, VideoItem videoItem) {
        this.callback = callback;
        this.index = index;
        this.total = total;
        this.imageItem = imageItem;
        this.videoItem = videoItem;
    }

    @Override
    public void run() {
        if (callback.activity.progressDialog != null) {
            callback.activity.progressDialog.setProgress(Integer.toString(index + 1), Integer.toString(total));
            if (imageItem != null)
                callback.activity.progressDialog.setImage(imageItem);
            else if (videoItem != null)
                callback.activity.progressDialog.setVideoThumbnail(videoItem.getThumbnailPath());
        }
    }
}
