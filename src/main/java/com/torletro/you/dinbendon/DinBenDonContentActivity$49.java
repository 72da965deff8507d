/*
 * Runnable that puts the audio controls back in their idle state: operation view VISIBLE (0), stop
 * view GONE (8), and the stored duration text restored.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$49 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$49(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.audioOpView.setVisibility(0);
        this.activity.audioStopView.setVisibility(8);
        this.activity.audioDurationView.setText(this.activity.audioDurationText);
    }
}
