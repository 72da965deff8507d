/*
 * Forwards a tap on the multiple-choice label to the check icon, so both toggle the same state.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonCheckIconClickListener implements View.OnClickListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonCheckIconClickListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.checkIcon.performClick();
    }
}
