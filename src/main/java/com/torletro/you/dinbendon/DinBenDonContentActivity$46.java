/*
 * Runnable that redraws the one poll option row whose a field equals the captured option's,
 * reloading its voter avatars and rebinding it with true.
 */
package com.torletro.you.dinbendon;

import android.view.View;

import com.torletro.you.database.PollOptionObj;

class DinBenDonContentActivity$46 implements Runnable {
    final DinBenDonContentActivity activity;
    final PollOptionObj pollOption;

    DinBenDonContentActivity$46(DinBenDonContentActivity activity, PollOptionObj pollOptionObj) {
        this.activity = activity;
        this.pollOption = pollOptionObj;
    }

    @Override
    public void run() {
        int count = this.activity.pollOptions.size();
        for (int i = 0; i < count; i++) {
            PollOptionObj po = (PollOptionObj) this.activity.pollOptions.get(i);
            if (this.pollOption.a == po.a) {
                // Uses the same index into optionViews, so that list must stay aligned with
                // pollOptions; only the first match is refreshed.
                View view = (View) this.activity.optionViews.get(i);
                this.activity.loadVoterAvatar((PollOptionViewHolder) view.getTag(), po);
                this.activity.bindPollOption(view, po, true);
                return;
            }
        }
    }
}
