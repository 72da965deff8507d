/*
 * Stops the selector dialog's progress display on the UI thread after an upload is stopped, if the
 * dialog exists.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$12$3 implements Runnable {
    final DinBenDonContentActivity$12 listener;

    DinBenDonContentActivity$12$3(DinBenDonContentActivity$12 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.activity.selectorDialog != null) {
            this.listener.activity.selectorDialog.stopProgress();
        }

    }
}
