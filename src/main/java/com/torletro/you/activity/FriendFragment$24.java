/*
 * Dialog that hides itself on a touch it does not otherwise handle. If the base class leaves a
 * touch-down (action 0, MotionEvent.ACTION_DOWN) unconsumed, the dialog hides and reports the
 * touch as consumed.
 */
package com.torletro.you.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

class FriendFragment$24 extends Dialog {
    final FriendFragment fragment;

    FriendFragment$24(FriendFragment friendFragment, Context context, int theme) {
        super(context, theme);
        this.fragment = friendFragment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = super.onTouchEvent(event);
        if (touched || event.getAction() != 0) {
            return touched;
        }
        hide();
        return true;
    }
}
