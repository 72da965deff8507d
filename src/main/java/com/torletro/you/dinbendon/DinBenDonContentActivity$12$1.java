/*
 * Closes the media selector dialog on the UI thread once an upload finishes. It skips this if the
 * activity is finishing or the dialog is absent or already hidden.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$12$1 implements Runnable {
    final DinBenDonContentActivity$12 listener;

    DinBenDonContentActivity$12$1(DinBenDonContentActivity$12 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!this.listener.activity.isFinishing() && this.listener.activity.selectorDialog != null && this.listener.activity.selectorDialog.isShowing()) {
            this.listener.activity.selectorDialog.dismiss();
        }

    }
}
