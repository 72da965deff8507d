/*
 * Click listener that forwards the tap to the activity's onBackPressed, so the view acts like the
 * system back key.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$5 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$5(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onBackPressed();
    }
}
