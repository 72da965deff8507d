/*
 * Click listener that opens the more dialog, building it from the clicked view only on the first
 * click and reusing the cached moreDialog afterwards.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$8 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$8(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.moreDialog == null) {
            this.activity.moreDialog = this.activity.createMoreDialog(v);
        }
        this.activity.moreDialog.show();
    }
}
