/*
 * Toggles the friend list's edit mode from the activity's edit button. The button label and the
 * adapter's mode change together: entering edit mode shows the cancel text and leaving it shows
 * the edit text. The list is then refreshed so rows redraw in the new mode. Without an activity
 * nothing changes.
 */
package com.torletro.you.activity;

import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;

class FriendFragment$27 implements View.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$27(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.activity != null) {
            TextView txt = this.fragment.activity.getEditButton();
            String strEdit = this.fragment.activity.getResources().getString(R.string.edit);
            String strCancel = this.fragment.activity.getResources().getString(R.string.share_launcher_title_left_cancel);
            if (this.fragment.adapter.isEditMode()) {
                txt.setText(strEdit);
                this.fragment.adapter.setEditMode(false);
            } else {
                txt.setText(strCancel);
                this.fragment.adapter.setEditMode(true);
            }
            this.fragment.refreshList();
        }
    }
}
