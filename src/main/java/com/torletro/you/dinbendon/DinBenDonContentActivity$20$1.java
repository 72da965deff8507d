/*
 * Positive-button listener for the removed-or-closed poll alert. Its empty body means the press
 * does only what the dialog itself does.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonContentActivity$20$1 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity$20 dialogTask;

    DinBenDonContentActivity$20$1(DinBenDonContentActivity$20 dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
