/*
 * Dims a view to 30% opacity while it is pressed (action 0, down) and restores full opacity on
 * release or cancel (actions 1 and 3). It returns false so the view's own click handling still
 * runs.
 */
package com.torletro.you.activity;

import android.view.MotionEvent;
import android.view.View;

class FriendFragment$28 implements View.OnTouchListener {
    final FriendFragment fragment;

    FriendFragment$28(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == 0) {
            v.setAlpha(0.3f);
        } else if (event.getAction() == 1 || event.getAction() == 3) {
            v.setAlpha(1.0f);
        }
        return false;
    }
}
