/*
 * Long-click listener that shows the copy confirmation and returns true, consuming the event so no
 * plain click follows.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$9 implements View.OnLongClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$9(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        this.activity.showCopyConfirm();
        return true;
    }
}
