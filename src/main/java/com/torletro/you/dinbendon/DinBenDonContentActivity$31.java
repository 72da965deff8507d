/*
 * Click listener that passes the tap straight to the activity's showDeleteConfirm and keeps no
 * state except the activity reference.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$31 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$31(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showDeleteConfirm();
    }
}
