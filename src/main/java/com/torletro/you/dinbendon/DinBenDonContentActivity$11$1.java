/*
 * Shows an alert saying the topic was removed or closed, with a confirm button that takes no
 * further action. It is posted to the UI thread when a comment post gets status 400, and builds
 * the dialog through AlertDialogFactory.
 */
package com.torletro.you.dinbendon;

import android.app.AlertDialog;

import com.torletro.U.R;
import com.torletro.you.dialog.AlertDialogFactory;

class DinBenDonContentActivity$11$1 implements Runnable {
    final DinBenDonContentActivity$11 callback;

    DinBenDonContentActivity$11$1(DinBenDonContentActivity$11 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = AlertDialogFactory.newBuilder(this.callback.activity);
        builder.setMessage(this.callback.activity.getString(R.string.this_topic_was_removed_or_closed));
        builder.setPositiveButton(this.callback.activity.getString(R.string.confirm_btn), new DinBenDonContentActivity$11$1$1(this));
        builder.show();
    }
}
