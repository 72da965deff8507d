/*
 * Dialog button listener whose onClick is empty, so its button does no work of its own.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonContentActivity$40 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$40(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
