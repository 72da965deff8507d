package com.torletro.you.rtc;

/** Turns the call screen dark (and its buttons off) while the phone is at the ear. */
public class ProximityCallback {
    private final RTCActivity activity;

    public ProximityCallback(RTCActivity activity) {
        this.activity = activity;
    }

    public void onProximityChanged(final boolean near) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (near) {
                    activity.showScreenOffView();
                } else {
                    activity.hideScreenOffView();
                }
            }
        });
    }
}
