/*
 * Sends the typed verification code when the next button is tapped, for either of the two screens
 * that can own it.
 */
package com.torletro.you.activity;

import android.view.View;

class NextClickListener implements View.OnClickListener {
    final VerificationCodeActivity activity;
    final RegistrationPhoneActivity phoneActivity;

    /**
     * Each constructor sets exactly one of the two activity fields, and onClick dispatches to
     * whichever one is non-null.
     */
    NextClickListener(VerificationCodeActivity activity) {
        this.activity = activity;
        this.phoneActivity = null;
    }

    NextClickListener(RegistrationPhoneActivity activity) {
        this.activity = null;
        this.phoneActivity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity != null) {
            activity.submitVerificationCode();
        } else {
            phoneActivity.submitVerificationCode();
        }
    }
}
