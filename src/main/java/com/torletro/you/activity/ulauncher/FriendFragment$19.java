/*
 * Dialog that hides itself when a touch-down event is not handled by the base Dialog.
 */
package com.torletro.you.activity.ulauncher;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

class FriendFragment$19 extends Dialog {
    final FriendFragment fragment;

    FriendFragment$19(FriendFragment friendFragment, Context context, int i) {
        super(context, i);
        this.fragment = friendFragment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = super.onTouchEvent(motionEvent);
        // Action 0 is ACTION_DOWN; the dialog is hidden, not dismissed, so it can be shown again.
        if (!handled && motionEvent.getAction() == 0) {
            hide();
            handled = true;
        }
        return handled;
    }
}
