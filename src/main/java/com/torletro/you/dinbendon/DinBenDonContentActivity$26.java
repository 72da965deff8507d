/*
 * Dialog button listener with an empty body. Pressing the button takes no action beyond the
 * dialog's own behaviour.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonContentActivity$26 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$26(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
