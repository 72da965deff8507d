/*
 * Click handler that hides the fragment's popup and opens FriendAddActivity.
 */
package com.torletro.you.activity.ulauncher;

import android.content.Intent;
import android.view.View;

import com.torletro.you.activity.FriendAddActivity;

class FriendFragment$20 implements View.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$20(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(View view) {
        // A detached fragment has no activity to start from, so the click is ignored.
        if (this.fragment.activity != null) {
            this.fragment.popup.hide();
            this.fragment.startActivity(new Intent(this.fragment.activity, FriendAddActivity.class));
        }
    }
}
