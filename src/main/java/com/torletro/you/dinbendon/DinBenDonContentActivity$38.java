/*
 * Dialog button listener whose onClick is empty, so its button does no work of its own.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonContentActivity$38 implements DialogInterface.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$38(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
