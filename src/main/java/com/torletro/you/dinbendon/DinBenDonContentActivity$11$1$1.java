/*
 * Positive-button listener for the removed-or-closed topic alert. Its empty body adds nothing to
 * the dialog's own handling of the press.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonContentActivity$11$1$1 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity$11$1 dialogTask;

    DinBenDonContentActivity$11$1$1(DinBenDonContentActivity$11$1 dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
