/*
 * Cancel button of the template dialog; it adds nothing to the dialog closing, so the empty
 * starting rows stay.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonPurchaseCancelListener implements DialogInterface.OnClickListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonPurchaseCancelListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
