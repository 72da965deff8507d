/*
 * Creates the poll on the UI thread with the components JSON built from the finished uploads;
 * submitPoll ignores it if a creation is already running.
 */
package com.torletro.you.dinbendon;

class DinBenDonSubmitRunnable implements Runnable {
    final DinBenDonUploadCallback callback;
    final String submitText;

    DinBenDonSubmitRunnable(DinBenDonUploadCallback callback, String submitText) {
        this.callback = callback;
        this.submitText = submitText;
    }

    @Override
    public void run() {
        callback.activity.submitPoll(submitText);
    }
}
