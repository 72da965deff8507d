/*
 * Runnable that moves focus to the comment list in TYPE_MULTI mode, hides the soft keyboard and
 * reloads the poll options synchronously.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.utility.CLUtility;

class DinBenDonContentActivity$42 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$42(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.setFocusMode(this.activity.commentListView, DinBenDonContentActivity.TYPE_MULTI);
        CLUtility.setSoftInputVisible(this.activity, false);
        this.activity.loadPollOptions();
    }
}
