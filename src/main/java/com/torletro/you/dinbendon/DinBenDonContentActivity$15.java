/*
 * Click listener that turns a click on one view into a click on a poll option row's clickArea, so
 * both views share the same click handling.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$15 implements View.OnClickListener {
    final DinBenDonContentActivity activity;
    final PollOptionViewHolder holder;

    DinBenDonContentActivity$15(DinBenDonContentActivity activity, PollOptionViewHolder holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        this.holder.clickArea.performClick();
    }
}
