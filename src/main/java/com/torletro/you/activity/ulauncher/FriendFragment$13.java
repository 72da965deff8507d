/*
 * Button handler with an empty body: a click here runs no fragment code, so any closing of the
 * dialog comes from the dialog itself.
 */
package com.torletro.you.activity.ulauncher;

import android.content.DialogInterface;

class FriendFragment$13 implements DialogInterface.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$13(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
