/*
 * Shows an alert saying the poll was removed or closed, with a confirm button that takes no
 * further action. The dialog is built through AlertDialogFactory with the activity as its context.
 */
package com.torletro.you.dinbendon;

import android.app.AlertDialog;

import com.torletro.U.R;
import com.torletro.you.dialog.AlertDialogFactory;

class DinBenDonContentActivity$20 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$20(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = AlertDialogFactory.newBuilder(this.activity);
        builder.setMessage(this.activity.getString(R.string.this_poll_was_removed_or_closed));
        builder.setPositiveButton(this.activity.getString(R.string.confirm_btn), new DinBenDonContentActivity$20$1(this));
        builder.show();
    }
}
