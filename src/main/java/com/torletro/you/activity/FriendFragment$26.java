/*
 * Add-menu button that hides the add-menu dialog and opens the group editor with
 * INTENT_IS_NEW_GROUP set to true in the extras bundle, marking the request as a new group.
 * Nothing happens when the fragment has no activity.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class FriendFragment$26 implements View.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$26(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.activity != null) {
            this.fragment.addMenuDialog.hide();
            Intent intent = new Intent(this.fragment.activity, GroupEditActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("INTENT_IS_NEW_GROUP", true);
            intent.putExtras(b);
            this.fragment.startActivity(intent);
        }
    }
}
