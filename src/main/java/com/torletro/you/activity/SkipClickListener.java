/*
 * Handles the skip link by moving the verification screen straight to its next step without
 * checking a code.
 */
package com.torletro.you.activity;

import android.view.View;

class SkipClickListener implements View.OnClickListener {
    final VerificationCodeActivity activity;

    SkipClickListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.goToNextStep();
    }
}
