package com.torletro.you.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The system closes its dialogs when the power or home key is pressed: an incoming call stops
 * ringing (the call itself stays).
 */
public class CloseDialogReceiver extends BroadcastReceiver {
    private final RTCActivity activity;

    public CloseDialogReceiver(RTCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the side that did not start the call stops its ringtone here.
        if (!activity.initiator) {
            activity.stopRingtone();
        }
    }
}
