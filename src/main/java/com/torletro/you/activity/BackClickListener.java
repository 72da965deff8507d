/*
 * Handles a back-button tap by asking the verification activity to close with a success result.
 */
package com.torletro.you.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final VerificationCodeActivity activity;

    BackClickListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.exitWithSuccess();
    }
}
