package com.torletro.you.activity;

import android.app.Dialog;
import android.view.View;

/** Cancel in the "send SMS" dialog: no SMS is sent. */
class CancelSmsClickListener implements View.OnClickListener {
    final RegistrationPhoneActivity activity;
    final Dialog dialog;

    CancelSmsClickListener(RegistrationPhoneActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only closes the dialog; nothing is sent.
        dialog.dismiss();
    }
}
