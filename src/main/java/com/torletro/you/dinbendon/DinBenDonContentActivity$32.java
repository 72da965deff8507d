/*
 * Click handler that opens DinBenDonResultListActivity for the current poll. It hands over the
 * group, the topic and only the poll options that received at least one vote.
 */
package com.torletro.you.dinbendon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.you.database.PollOptionObj;

import java.util.ArrayList;

class DinBenDonContentActivity$32 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$32(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // loadPollOptions is called before pollOptions is read below.
        this.activity.loadPollOptions();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Group", this.activity.group);
        bundle.putParcelable("intent_topic", this.activity.topic);
        // The list is sized to the full option count, which is enough even when every option has
        // votes.
        ArrayList<PollOptionObj> options = new ArrayList(this.activity.pollOptions.size());
        for (PollOptionObj option : this.activity.pollOptions) {
            // Options with zero votes are left out. For example, with vote counts 3, 0 and 1, only
            // two options are passed on.
            if (option.voteCount > 0) {
                options.add(option);
            }
        }
        bundle.putParcelableArrayList("PollOptionList", options);
        Intent intent = new Intent();
        intent.setClass(this.activity, DinBenDonResultListActivity.class);
        intent.putExtras(bundle);
        this.activity.startActivity(intent);
    }
}
