/*
 * Click handler for the title bar edit button that toggles the adapter's edit mode.
 */
package com.torletro.you.activity.ulauncher;

import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;

class FriendFragment$22 implements View.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$22(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.activity != null) {
            TextView editView = this.fragment.activity.getEditView();
            String string = this.fragment.activity.getResources().getString(R.string.edit);
            String string2 = this.fragment.activity.getResources().getString(R.string.share_launcher_title_left_cancel);
            // While editing, the button reads as cancel; otherwise it reads as edit.
            if (!this.fragment.adapter.isEditMode()) {
                editView.setText(string2);
                this.fragment.adapter.setEditMode(true);
            } else {
                editView.setText(string);
                this.fragment.adapter.setEditMode(false);
            }
            // Called after the adapter's mode is switched, so the fragment sees the new state.
            this.fragment.updateEditMode();
        }
    }
}
