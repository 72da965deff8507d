/*
 * Carries one upload progress step to the UI thread and shows it in the selector dialog. The
 * dialog gets a one-based position out of the total, plus a preview of the current item.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

class DinBenDonContentActivity$12$2 implements Runnable {
    final DinBenDonContentActivity$12 listener;
    final int index;
    final int total;
    final ImageItem image;
    final VideoItem video;

    DinBenDonContentActivity$12$2(DinBenDonContentActivity$12 listener, int index, int total, ImageItem image, VideoItem video) {
        this.listener = listener;
        this.index = index;
        this.total = total;
        this.image = image;
        this.video = video;
    }

    @Override
    public void run() {
        if (this.listener.activity.selectorDialog != null) {
            // index is zero-based, so the first of 3 items shows as 1 of 3.
            this.listener.activity.selectorDialog.updateProgress(Integer.toString(this.index + 1), Integer.toString(this.total));
            // An image wins when both are set. With neither set, only the counter changes.
            if (this.image != null) {
                this.listener.activity.selectorDialog.showImage(this.image);
            } else if (this.video != null) {
                this.listener.activity.selectorDialog.showVideo(this.video.getPath());
            }
        }

    }
}
