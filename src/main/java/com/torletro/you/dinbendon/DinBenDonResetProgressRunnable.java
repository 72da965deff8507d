/*
 * Runs on the UI thread when the uploader reports a reset, and clears the progress dialog's
 * progress.
 */
package com.torletro.you.dinbendon;

class DinBenDonResetProgressRunnable implements Runnable {
    final DinBenDonUploadCallback callback;

    DinBenDonResetProgressRunnable(DinBenDonUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.progressDialog != null) {
            callback.activity.progressDialog.resetProgress();
        }
    }
}
