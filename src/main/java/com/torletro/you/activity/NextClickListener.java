package com.torletro.you.activity;

import android.view.View;

class NextClickListener implements View.OnClickListener {
    final VerificationCodeActivity activity;

    NextClickListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitVerificationCode();
    }
}
