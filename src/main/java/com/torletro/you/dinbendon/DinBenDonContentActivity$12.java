/*
 * Listens to a media upload made for a comment. Progress and stop events are forwarded to the
 * selector dialog through UI-thread runnables. On finish, the uploaded media is converted to JSON
 * and posted as a comment.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.MediaUploadListener;
import com.torletro.you.utility.MediaUploader;

class DinBenDonContentActivity$12 implements MediaUploadListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$12(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUploadStart() {
    }

    @Override
    public void onUploadProgress(int index, int total, ImageItem image, VideoItem video) {
        if (this != null) {
            this.activity.runOnUiThread(new DinBenDonContentActivity$12$2(this, index, total, image, video));
        }

    }

    @Override
    public void onUploadFinished(MediaUploader uploader) {
        if (this.activity.selectorDialog != null && this != null) {
            this.activity.runOnUiThread(new DinBenDonContentActivity$12$1(this));
        }

        // The comment is posted whether or not the selector dialog existed.
        String media = BulletinManager.toMediaJson(uploader.getUploadedMedia());
        this.activity.postComment(media);
        // The uploader's finalize is called only after its uploaded media list has been read.
        uploader.finalize();
    }

    @Override
    public void onUploadStopped() {
        if (this != null) {
            this.activity.runOnUiThread(new DinBenDonContentActivity$12$3(this));
        }

    }
}
