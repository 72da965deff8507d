/*
 * Touch listener that dims a view while it is pressed.
 */
package com.torletro.you.activity.ulauncher;

import android.view.MotionEvent;
import android.view.View;

class FriendFragment$24 implements View.OnTouchListener {
    final FriendFragment fragment;

    FriendFragment$24(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. Full alpha comes back on
        // release or cancel.
        if (motionEvent.getAction() == 0) {
            view.setAlpha(0.3f);
        } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
            view.setAlpha(1.0f);
        }
        // Returning false lets the view's own click handling still receive the event.
        return false;
    }
}
