/*
 * Download listener for a voice file: on success it registers the file with the media scanner and
 * starts playback, on failure it clears editingTopic and refreshes the topic state, and progress
 * is only logged.
 */
package com.torletro.you.dinbendon;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.torletro.you.Globals;
import com.torletro.you.utility.DownloadListener;

class DinBenDonContentActivity$48 implements DownloadListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$48(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String path) {
        Log.d(DinBenDonContentActivity.TAG, "download success");
        MediaScannerConnection.scanFile(Globals.getInstance().getApplicationContext(), new String[]{path}, null, null);
        try {
            // Plays downloadedVoicePath rather than the path passed in; an
            // IllegalArgumentException from playback is printed and swallowed, leaving
            // editingTopic as it was.
            this.activity.startPlayback(this.activity.downloadedVoicePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure() {
        Log.d(DinBenDonContentActivity.TAG, "download fail");
        this.activity.editingTopic = false;
        this.activity.refreshTopicState();
    }

    @Override
    public void onProgress(int progress) {
        Log.d(DinBenDonContentActivity.TAG, "download progress=" + String.valueOf(progress));
    }
}
