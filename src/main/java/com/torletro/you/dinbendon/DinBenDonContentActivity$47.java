/*
 * Transfer callback that, whether the transfer finishes or fails, clears the activity's
 * editingTopic flag, stops playback and refreshes the topic state; progress reports are ignored.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.utility.TransferCallback;

class DinBenDonContentActivity$47 implements TransferCallback {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$47(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onFinish() {
        this.activity.editingTopic = false;
        this.activity.stopPlayback();
        this.activity.refreshTopicState();
    }

    @Override
    public void onError(int error) {
        // Same reset as onFinish, so a failed transfer leaves no editing state behind.
        this.activity.editingTopic = false;
        this.activity.stopPlayback();
        this.activity.refreshTopicState();
    }
}
