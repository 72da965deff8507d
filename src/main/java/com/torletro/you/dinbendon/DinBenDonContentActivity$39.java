/*
 * Dialog button listener that copies the topic's text to the clipboard as plain text and confirms
 * with a long toast.
 */
package com.torletro.you.dinbendon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

class DinBenDonContentActivity$39 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$39(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // A topic without content copies nothing and shows no toast.
        if (this.activity.topic.getContent() != null) {
            ((ClipboardManager) this.activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("U", this.activity.topic.getContent()));
            Toast.makeText(this.activity, "Copy Success.", 1).show();
        }
    }
}
