/*
 * Click listener that passes the clicked view to the activity's onPollCommentClick, keeping the
 * handling in the activity.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$14 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$14(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onPollCommentClick(view);
    }
}
