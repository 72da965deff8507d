/*
 * Reads options straight from the activity's pollOptions field on every call, so it holds no copy
 * and shows whatever list the activity has at that moment. Each row reuses the platform two-line
 * item: the first line is description and count, the second the activity's comment text for that
 * option.
 */
package com.torletro.you.dinbendon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletro.you.database.PollOptionObj;

/**
 * The ordered items of DinBenDonResultListActivity: per option its name and order count, then the
 * orderers' comments ("1. Name : text" lines).
 */
class PollOptionAdapter extends BaseAdapter {
    private final Context context;
    private final DinBenDonResultListActivity activity;

    PollOptionAdapter(Context context, DinBenDonResultListActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before options are loaded.
        return activity.pollOptions == null ? 0 : activity.pollOptions.size();
    }

    @Override
    public PollOptionObj getItem(int position) {
        return activity.pollOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The option's own id doubles as the row id.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // Inflates only when the list offers no recycled row to reuse.
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // For example, description Rice with voteCount 3 shows "Rice  x3", with two spaces before
        // the x.
        PollOptionObj option = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(option.description + "  x" + option.voteCount);
        // A null comment becomes an empty second line, so a recycled row does not keep the
        // previous option's text.
        String comments = activity.getOptionComment(option);
        ((TextView) row.findViewById(android.R.id.text2)).setText(comments == null ? "" : comments);
        return row;
    }
}
