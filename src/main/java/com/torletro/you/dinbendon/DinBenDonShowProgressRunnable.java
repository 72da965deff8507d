/*
 * Shows the upload progress dialog; posted to the UI thread before the uploader starts.
 */
package com.torletro.you.dinbendon;

class DinBenDonShowProgressRunnable implements Runnable {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonShowProgressRunnable(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog.show();
    }
}
