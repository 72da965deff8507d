/*
 * Click listener that forwards the clicked view to the activity's onMoreOptionClick handler.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$13 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$13(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onMoreOptionClick(view);
    }
}
