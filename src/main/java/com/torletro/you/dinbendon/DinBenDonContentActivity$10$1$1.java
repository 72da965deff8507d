/*
 * Runs on the UI thread after a like toggle succeeds, so the like view redraws from the updated
 * topic.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$10$1$1 implements Runnable {
    final DinBenDonContentActivity$10$1 callback;

    DinBenDonContentActivity$10$1$1(DinBenDonContentActivity$10$1 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.listener.activity.updateLikeView();
    }
}
