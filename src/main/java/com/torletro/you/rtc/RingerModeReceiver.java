package com.torletro.you.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/** While an incoming call vibrates: the vibration stops when the ringer is silenced, and comes back. */
public class RingerModeReceiver extends BroadcastReceiver {
    private final RTCActivity activity;

    public RingerModeReceiver(RTCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.callAccepted || activity.callFinished) {
            return;
        }
        if (intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1) == AudioManager.RINGER_MODE_SILENT) {
            activity.stopVibration();
        } else {
            activity.startVibration();
        }
    }
}
