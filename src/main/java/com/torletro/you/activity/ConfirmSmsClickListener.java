package com.torletro.you.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Confirm in the "send SMS" dialog: asks for the SMS permission when it is not held (so the code
 * can be read from the SMS), then goes to the code page, which sends the SMS.
 */
class ConfirmSmsClickListener implements View.OnClickListener {
    final RegistrationPhoneActivity activity;
    final Dialog dialog;

    ConfirmSmsClickListener(RegistrationPhoneActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before either path, so the dialog never stays open behind the permission
        // prompt or the code page.
        dialog.dismiss();
        if (activity.needsSmsPermission()) {
            activity.requestSmsPermission();
        } else {
            // Goes through the button's own click handler, as a tap on it would.
            activity.goToVerificationCode.performClick();
        }
    }
}
