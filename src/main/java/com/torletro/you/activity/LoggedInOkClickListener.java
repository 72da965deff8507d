package com.torletro.you.activity;

import android.app.Dialog;
import android.view.View;

/** OK in the "already logged in" dialog: the phone sign-in goes on to the "send SMS" dialog. */
class LoggedInOkClickListener implements View.OnClickListener {
    final RegistrationPhoneActivity activity;
    final Dialog dialog;

    LoggedInOkClickListener(RegistrationPhoneActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so only one dialog is showing when the "send SMS" dialog opens.
        dialog.dismiss();
        activity.showSendSmsDialog();
    }
}
