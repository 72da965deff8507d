package com.torletro.you.dinbendon;

import com.torletro.you.utility.CLUtility;

import java.util.TimerTask;

/**
 * Runs once a second while a voice attachment plays: shows the stop control and the time played
 * so far. Cancelling it puts back the play control and the clip's length.
 */
class PlaybackTimerTask extends TimerTask {
    private final DinBenDonContentActivity activity;
    private long playedMs;

    PlaybackTimerTask(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Formatted before the increment: the first tick shows 0 ms and the third shows 2000 ms.
        final String played = CLUtility.formatDuration(playedMs);
        playedMs += 1000;
        activity.runOnUiThread(new DinBenDonContentActivity$50(activity) {
            @Override
            public void run() {
                super.run();
                // played is a final copy because playedMs has moved on by the time the UI thread
                // runs this.
                activity.audioDurationView.setText(played);
            }
        });
    }

    @Override
    public boolean cancel() {
        // The reset is posted even when the timer has already stopped.
        activity.runOnUiThread(new DinBenDonContentActivity$49(activity));
        return super.cancel();
    }
}
