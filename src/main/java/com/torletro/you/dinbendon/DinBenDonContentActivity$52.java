/*
 * Runnable that rebinds each poll option row with false, reloads its avatars, and rebuilds
 * selectedPositions from options whose f flag is set, then hides the vote bar if isEditingVote2 is
 * true.
 */
package com.torletro.you.dinbendon;

import android.view.View;

import com.torletro.you.database.PollOptionObj;

class DinBenDonContentActivity$52 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$52(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Cleared first, so with f set on options 0 and 2 it ends holding only 0 and 2.
        this.activity.selectedPositions.clear();
        int i = 0;
        while (i < this.activity.pollOptions.size()) {
            try {
                View view = (View) this.activity.optionViews.get(i);
                PollOptionViewHolder viewHolder = (PollOptionViewHolder) view.getTag();
                PollOptionObj po = (PollOptionObj) this.activity.pollOptions.get(i);
                this.activity.bindPollOption(view, po, false);
                this.activity.loadVoterAvatar(viewHolder, po);
                if (po.f) {
                    this.activity.selectedPositions.add(Integer.valueOf(i));
                }
                i++;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                break;
            }
        }
        if (this.activity.isEditingVote2()) {
            this.activity.voteBarLayout.setVisibility(8);
        }
    }
}
