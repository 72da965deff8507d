/*
 * Reports the result of a resend-code request to the user with a long toast on the verification
 * screen.
 */
package com.torletro.you.activity;

import android.widget.Toast;

import com.torletro.U.R;
import com.torletro.you.module.api.AccountApi;
import com.torletro.you.module.api.ResponseListener;

class ResendCodeListener implements ResponseListener<String> {
    final VerificationCodeActivity activity;

    ResendCodeListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String response) {
        Toast.makeText(activity, activity.getString(R.string.success),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String error) {
        // The raw error string is turned into a user-facing message by AccountApi.getErrorMessage
        // before it is shown.
        Toast.makeText(activity, AccountApi.getErrorMessage(activity, error),
                Toast.LENGTH_LONG).show();
    }
}
