/*
 * Click listener that calls CLUtility.a with the activity and true, but only when the topic's h
 * flag is false; otherwise the tap does nothing.
 */
package com.torletro.you.dinbendon;

import android.view.View;

import com.torletro.you.utility.CLUtility;

class DinBenDonContentActivity$55 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$55(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!this.activity.topic.h) {
            CLUtility.a(this.activity, true);
        }
    }
}
