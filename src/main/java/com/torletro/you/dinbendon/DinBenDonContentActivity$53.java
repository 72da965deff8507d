/*
 * Gesture listener that resets the activity's input on a single tap; returning false marks the tap
 * as not consumed.
 */
package com.torletro.you.dinbendon;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DinBenDonContentActivity$53 extends GestureDetector.SimpleOnGestureListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$53(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        this.activity.resetInput();
        return false;
    }
}
