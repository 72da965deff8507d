/*
 * Dialog button listener that calls finish on the activity, so pressing the button leaves this
 * screen.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonContentActivity$25 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$25(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
