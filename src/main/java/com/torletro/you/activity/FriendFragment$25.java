/*
 * Add-menu button that hides the fragment's add-menu dialog and opens the add-friend screen; it
 * does nothing once the fragment has lost its activity.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.view.View;

class FriendFragment$25 implements View.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$25(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.activity != null) {
            this.fragment.addMenuDialog.hide();
            this.fragment.startActivity(new Intent(this.fragment.activity, FriendAddActivity.class));
        }
    }
}
