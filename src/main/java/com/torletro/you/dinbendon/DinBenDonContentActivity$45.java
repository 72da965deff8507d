/*
 * Click listener that moves focus to the comment list in TYPE_MULTI mode, hides the soft keyboard
 * and reloads the poll options synchronously.
 */
package com.torletro.you.dinbendon;

import android.view.View;

import com.torletro.you.utility.CLUtility;

class DinBenDonContentActivity$45 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$45(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.setFocusMode(this.activity.commentListView, DinBenDonContentActivity.TYPE_MULTI);
        CLUtility.setSoftInputVisible(this.activity, false);
        this.activity.loadPollOptions();
    }
}
