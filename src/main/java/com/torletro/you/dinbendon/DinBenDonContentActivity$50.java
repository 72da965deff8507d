/*
 * Runnable that switches the audio controls into the playing state: operation view GONE (8), stop
 * view VISIBLE (0), with the duration text left as is.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$50 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$50(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.audioOpView.setVisibility(8);
        this.activity.audioStopView.setVisibility(0);
    }
}
