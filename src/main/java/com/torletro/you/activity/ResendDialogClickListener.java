/*
 * Resend button handler of the didn't-receive-code dialog, which asks the server for a new code.
 */
package com.torletro.you.activity;

import android.content.DialogInterface;

import com.torletro.you.module.api.AccountApi;

class ResendDialogClickListener implements DialogInterface.OnClickListener {
    final DidntReceiveCodeListener listener;

    ResendDialogClickListener(DidntReceiveCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the activity's accountToken extra and reports the outcome through the activity's
        // shared ResendCodeListener.
        AccountApi.resendVerificationCode(listener.activity.friendService, listener.activity.accountToken, listener.activity.resendCodeListener);
    }
}
