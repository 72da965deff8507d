/*
 * Touch listener that, while the topic is open, selects the touched poll option for commenting,
 * switches the comment list to poll-option focus mode and raises the soft keyboard.
 */
package com.torletro.you.dinbendon;

import android.view.MotionEvent;
import android.view.View;

import com.torletro.you.utility.CLUtility;

class DinBenDonContentActivity$17 implements View.OnTouchListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$17(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (!this.activity.topic.closed) {
            // The touched view's tag must hold an Integer index into optionViews, and that entry's
            // own tag holds the option's view holder.
            int position = ((Integer)view.getTag()).intValue();
            PollOptionViewHolder holder = (PollOptionViewHolder)((View)this.activity.optionViews.get(position)).getTag();
            this.activity.selectedPollOptionId = holder.pollOptionId;
            this.activity.setFocusMode(this.activity.commentListView, DinBenDonContentActivity.FOCUS_POLL_OPTION);
            CLUtility.setSoftKeyboardVisible(this.activity, true);
            handled = true;
        }

        // Returns false for a closed topic, leaving the touch to other handlers. Returns true
        // otherwise, which consumes the touch.
        return handled;
    }
}
