/*
 * Receives MediaUploader events and passes each to the UI thread. Progress updates the dialog's
 * counter and thumbnail, and reset clears it. Completion hides the dialog and posts the poll with
 * the uploaded components. onStart does nothing.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.MediaUploadListener;
import com.torletro.you.utility.MediaUploader;

class DinBenDonUploadCallback implements MediaUploadListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonUploadCallback(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {}

    @Override
    public void onComplete(MediaUploader attachmentUploader) {
        if (activity.progressDialog != null && (this != null))
            activity.runOnUiThread(new DinBenDonDismissProgressRunnable(this));
        // The components JSON is built before finalize is called on the uploader. The submit is
        // posted after the dismiss, so the UI thread runs them in that order.
        String submitText = BulletinManager.buildComponentsJson(attachmentUploader.getComponents());
        activity.runOnUiThread(new DinBenDonSubmitRunnable(this, submitText));
        attachmentUploader.finalize();
    }

    @Override
    public void onProgress(int index, int total, ImageItem imageItem, VideoItem videoItem) {
        if (this != null)
            activity.runOnUiThread(new DinBenDonUploadProgressRunnable(this, index, total, imageItem, videoItem));
    }

    @Override
    public void onReset() {
        if (this != null)
            activity.runOnUiThread(new DinBenDonResetProgressRunnable(this));
    }
}
