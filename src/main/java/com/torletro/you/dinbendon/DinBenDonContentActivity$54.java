/*
 * Touch listener that feeds each event to the activity's gestureDetector and returns its result,
 * or returns false without consuming the event when no detector is set.
 */
package com.torletro.you.dinbendon;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

class DinBenDonContentActivity$54 implements View.OnTouchListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$54(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View v, MotionEvent event) {
        return this.activity.gestureDetector == null ? false : this.activity.gestureDetector.onTouchEvent(event);
    }
}
