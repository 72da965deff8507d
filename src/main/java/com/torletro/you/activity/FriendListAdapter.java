/*
 * Two lists are kept: friends, the full list from the constructor, and shown, what is on screen
 * now. getCount and getItem read shown, so positions refer to the filtered list. The filter always
 * scans friends, so each new text is matched against everyone. Checks live in the owner's
 * checkedState map by userId, not in the rows, so they survive filtering and row recycling.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * GroupCreateActivity's checkable friend list. Each friend starts unchecked in the activity's
 * checkedState; the filter keeps the friends whose name holds the typed text.
 */
class FriendListAdapter extends ArrayAdapter<Friend> {
    private final GroupCreateActivity owner;
    private final int layout;
    private final List<Friend> friends;
    /**
     * Starts as the full list, so everyone is shown until a filter runs.
     */
    private List<Friend> shown;

    FriendListAdapter(GroupCreateActivity owner, Activity activity, int layout, List<Friend> friends) {
        super(activity, layout, friends);
        this.owner = owner;
        this.layout = layout;
        this.friends = friends;
        this.shown = friends;
        for (Friend friend : friends) {
            // Any earlier state for these ids is replaced with false; friends sharing a userId
            // share one entry.
            owner.checkedState.put(friend.userId, false);
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Friend getItem(int position) {
        return shown.get(position);
    }

    /**
     * The position is in the filtered list, the same as getItem.
     */
    Friend getFriend(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = owner.getLayoutInflater().inflate(layout, parent, false);
            // The holder is made once per inflated row; recycled rows reuse it through the tag and
            // skip findViewById.
            FriendItemHolder holder = new FriendItemHolder();
            holder.checkBox = (CheckBox) row.findViewById(R.id.GroupCreateFriendCheckBox);
            holder.nameView = (TextView) row.findViewById(R.id.GroupCreateFriendName);
            row.setTag(holder);
        }
        FriendItemHolder holder = (FriendItemHolder) row.getTag();
        Friend friend = getItem(position);
        holder.nameView.setText(friend.getDisplayName());
        // The Boolean is unboxed here; every friend the adapter can show got an entry in the
        // constructor.
        holder.checkBox.setChecked(owner.checkedState.get(friend.userId));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                List<Friend> matches = new ArrayList<>();
                for (Friend friend : friends) {
                    // The match is a case-insensitive substring: "an" matches "Anna" and "Dan",
                    // empty text matches everyone, and a null name is compared as "null".
                    if (String.valueOf(friend.getDisplayName()).toLowerCase().contains(text.toString().toLowerCase())) {
                        matches.add(friend);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // The UI thread replaces the shown list with the matches, then redraws the rows.
                shown = (List<Friend>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
