/*
 * Handles the server's answer to a submitted verification code by updating the verification
 * screen.
 */
package com.torletro.you.activity;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.module.api.ResponseListener;

class VerifyCodeListener implements ResponseListener<String> {
    final VerificationCodeActivity activity;

    VerifyCodeListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String responseString) {
        Log.d(activity.TAG, "verifyEmailListener response = " + responseString);
        // Marks the email verified globally before leaving; goToNextStep then dismisses the
        // progress dialog and closes the screen.
        Globals.getInstance().setEmailVerified(true);
        activity.warningArea.setVisibility(View.GONE);
        Toast.makeText(activity, activity.getString(R.string.verified_code_success), Toast.LENGTH_LONG).show();
        activity.goToNextStep();
    }

    @Override
    public void onError(String error) {
        // Skips the dismiss when the activity is already finishing. Otherwise the screen stays
        // open with the warning shown, so another code can be entered.
        if (!activity.isFinishing()) {
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        }
        activity.warningArea.setVisibility(View.VISIBLE);
    }
}
