/*
 * Runs on the UI thread after uploads finish and hides the progress dialog, unless the activity is
 * finishing or the dialog is missing or already hidden.
 */
package com.torletro.you.dinbendon;

class DinBenDonDismissProgressRunnable implements Runnable {
    final DinBenDonUploadCallback callback;

    DinBenDonDismissProgressRunnable(DinBenDonUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!callback.activity.isFinishing() && callback.activity.progressDialog != null && callback.activity.progressDialog.isShowing())
            callback.activity.progressDialog.dismiss();
    }
}
