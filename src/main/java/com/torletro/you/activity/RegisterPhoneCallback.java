/*
 * Receives the server's reply to the request that sends the verification SMS and logs the number
 * and status. A "200" needs nothing more; any other status is handled on the UI thread.
 */
package com.torletro.you.activity;

import android.util.Log;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.friends.ApiCallback;

/** The answer to user.registerPhone (the SMS request): a refusal stops the countdown and shows the warning. */
class RegisterPhoneCallback implements ApiCallback {
    final RegistrationPhoneActivity activity;
    final boolean resend;
    final String countryCode;
    final String phoneNumber;

    RegisterPhoneCallback(RegistrationPhoneActivity activity, boolean resend, String countryCode, String phoneNumber) {
        this.activity = activity;
        this.resend = resend;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onResponse(String module, String method, final String status, String body) {
        Log.d("RegistrationPhoneACT", "user.registerPhone +" + countryCode + " " + phoneNumber
                + (resend ? " (resend)" : "") + " statusCode=" + status);
        if ("200".equals(status)) {
            return;
        }
        // runOnUiThread keeps the view changes on the main thread, whichever thread delivers the
        // reply.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The countdown is stopped first, so it does not keep ticking under the failure
                // warning.
                activity.stopSmsTimer();
                activity.registrationWarning.setText(activity.getString(R.string.registration_phone_sms_failed));
                activity.registrationWarning.setVisibility(View.VISIBLE);
            }
        });
    }
}
