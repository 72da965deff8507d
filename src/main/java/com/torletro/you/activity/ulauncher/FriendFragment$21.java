/*
 * Click handler that hides the popup and opens GroupEditActivity. A bundle flag tells the activity
 * to create a group instead of editing one.
 */
package com.torletro.you.activity.ulauncher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.you.activity.GroupEditActivity;

class FriendFragment$21 implements View.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$21(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.activity != null) {
            this.fragment.popup.hide();
            Intent intent = new Intent(this.fragment.activity, GroupEditActivity.class);
            Bundle bundle = new Bundle();
            // The "INTENT_IS_NEW_GROUP" key must match what GroupEditActivity reads.
            bundle.putBoolean("INTENT_IS_NEW_GROUP", true);
            intent.putExtras(bundle);
            this.fragment.startActivity(intent);
        }
    }
}
