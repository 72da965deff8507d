/*
 * Holds what is needed to open the call screen until a permission answer arrives; a grant starts
 * RTCActivity, a denial only logs.
 */
package com.torletro.you.rtc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.torletro.you.utility.Permission.PermissionCallback;

/** Opens the call screen once the microphone permission is granted. */
public class CallStarter implements PermissionCallback {
    /**
     * Passed unchanged to RTCActivity.launchIntent, together with flags.
     */
    private final Bundle extras;
    private final Activity activity;
    private final int flags;

    public CallStarter(Bundle extras, Activity activity, int flags) {
        this.extras = extras;
        this.activity = activity;
        this.flags = flags;
    }

    @Override
    public void onGranted() {
        RTCActivity.launchIntent(activity, extras, flags);
    }

    @Override
    public void onDenied() {
        // Nothing else happens here, so no call screen opens and the caller is not told.
        Log.d("CallStarter", "No microphone permission: no call.");
    }
}
