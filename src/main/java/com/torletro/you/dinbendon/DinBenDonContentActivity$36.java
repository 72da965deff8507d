/*
 * Runnable that shows a one-button alert built by AlertDialogFactory. The message is chosen by the
 * success flag passed in from the report-topic reply.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

import android.app.AlertDialog;

import com.torletro.U.R;
import com.torletro.you.dialog.AlertDialogFactory;

class DinBenDonContentActivity$36 implements Runnable {
    final boolean success;
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$36(DinBenDonContentActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = AlertDialogFactory.createBuilder(this.activity);
        int messageId;
        // A true flag selects the thank-you message, and false selects the try-again message.
        if (this.success) {
            messageId = R.string.thank_you_this_topic_is_reported_to_your_group_admin;
        } else {
            messageId = R.string.we_are_sorry_unable_to_report_this_topic_please_try_again_later;
        }
        builder.setMessage(this.activity.getString(messageId));
        // The OK listener does nothing, so pressing the button only closes the dialog.
        builder.setPositiveButton(this.activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int arg) {
            }
        });
        builder.show();
    }
}
