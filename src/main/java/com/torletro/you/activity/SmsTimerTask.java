package com.torletro.you.activity;

import java.util.Locale;
import java.util.TimerTask;

/** The countdown shown while the verification SMS is on its way: one tick a second, stopping at 0:00. */
class SmsTimerTask extends TimerTask {
    /**
     * Ticks run from this value down to 0, so 61 ticks span the 60 seconds shown.
     */
    static final int SECONDS = 60;

    final RegistrationPhoneActivity activity;
    private int secondsLeft = SECONDS;

    SmsTimerTask(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Post-decrement: the first tick shows 1:00 (60 / 60 = 1, 60 % 60 = 0), and the 61st shows
        // 0:00.
        final int seconds = secondsLeft--;
        if (seconds == 0) {
            // Stops further ticks, but this last 0:00 is still posted to the screen.
            cancel();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.smsTimerView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
                if (seconds == 0) {
                    activity.stopSmsTimer();
                }
            }
        });
    }
}
