/*
 * Flips the check icon's selected state on each tap; the create task reads that state as the
 * multiple-choice flag.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonCheckToggleListener implements View.OnClickListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonCheckToggleListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.setSelected(!v.isSelected());
    }
}
