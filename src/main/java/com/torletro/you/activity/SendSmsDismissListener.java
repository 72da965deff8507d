package com.torletro.you.activity;

import android.content.DialogInterface;
import android.view.View;

/** Once the "send SMS" dialog is gone, the Setup page offers the way to the code page. */
class SendSmsDismissListener implements DialogInterface.OnDismissListener {
    final RegistrationPhoneActivity activity;

    SendSmsDismissListener(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This fires however the dialog closes, so the way to the code page also appears after a
        // cancel.
        activity.goToVerificationCode.setVisibility(View.VISIBLE);
    }
}
