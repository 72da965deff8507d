/*
 * Click listener that forwards the clicked view to the activity's onPollOptionClick handler.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$16 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$16(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onPollOptionClick(view);
    }
}
