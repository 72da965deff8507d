package com.torletro.you.activity;

import android.view.View;

/** "Didn't receive the SMS": sends the code again to the number being registered. */
class DidntReceiveSmsClickListener implements View.OnClickListener {
    final RegistrationPhoneActivity activity;

    DidntReceiveSmsClickListener(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Hides any earlier warning before sending again.
        activity.registrationWarning.setVisibility(View.GONE);
        // Reuses the calling code, number and region kept from the first request.
        activity.requestVerificationSms(activity.countryCode, activity.phoneNumber, activity.registerRegion, true);
    }
}
